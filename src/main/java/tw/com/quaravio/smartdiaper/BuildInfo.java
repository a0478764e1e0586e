/*
 * Holds a fixed build timestamp as a Date, built from epoch milliseconds.
 */
package tw.com.quaravio.smartdiaper;

import java.util.Date;

public final class BuildInfo {

  public static final Date BUILD_DATE = new Date(1521163951050L);

}
