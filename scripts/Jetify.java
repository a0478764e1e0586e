/*
 * Rewrites each input archive to its paired output path using the default Jetifier configuration.
 * Arguments are taken two at a time, input then output, a trailing unpaired argument is ignored,
 * and every pair goes into a single transform call.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Rewrites support-library AARs to androidx: java Jetify.java in1 out1 [in2 out2 ...]. */
public class Jetify {
  public static void main(String[] a) {
    Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null);
    Set<FileMapping> files = new HashSet<>();
    for (int i = 0; i + 1 < a.length; i += 2) files.add(new FileMapping(new File(a[i]), new File(a[i + 1])));
    p.transform2(files, false, false);
  }
}
