/*
 * Holds the version string each sensor component last reported, keyed by UartMessageId, and parses
 * it for comparison. The constructor seeds three components with '?', which checkUpgradeForSensor
 * treats as unknown; other components read null until set.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionRegistry {

    private Map<UartMessageId, String> versions = new HashMap<UartMessageId, String>();

    public VersionRegistry() {
        setVersion(UartMessageId.AppVersion, "?");
        setVersion(UartMessageId.BootloaderVersion, "?");
        setVersion(UartMessageId.SoftRadioVersion, "?");
    }


    public String getVersion(UartMessageId component) {
        return (versions.get(component));
    }

    public void setVersion(UartMessageId component, String version) {
        versions.put(component, version);
    }

    /**
     * Works like FirmwareUpdateManager.parseVersion, but on a stored string with no '.zip' suffix.
     * The number text runs from the first 'v' with no later underscore to the end, so 'Jv1.5.'
     * gives major 1, minor 5 and type HOME. A string without such a 'v', like '?', yields 0.0 and
     * EMPTY.
     */
    public FirmwareVersion parseVersion(UartMessageId component) {
        FirmwareVersion firmwareVersion = new FirmwareVersion();
        String firmwareVersionString = versions.get(component);
        Pattern p = Pattern.compile("v(?!.*.*_)(.*.*)");
        Matcher m = p.matcher(firmwareVersionString);

        if (m.find()) {
            String versionString = firmwareVersionString.substring(m.start() + 1, m.end());
            String[] versionParts = versionString.split("[.]");
            if (versionParts.length >= 2) {
                Integer major = null, minor = null;
                try {
                    major = Integer.parseInt(versionParts[0]);
                } catch (NumberFormatException nfex) {
                    nfex.printStackTrace();
                }
                if (major != null) {
                    firmwareVersion.major = major;
                }
                try {
                    minor = Integer.parseInt(versionParts[1]);
                } catch (NumberFormatException nfex) {
                    nfex.printStackTrace();
                }
                if (minor != null) {
                    firmwareVersion.minor = minor;
                }
            }

            // The character before the first 'v' may be anything here, and an unknown letter
            // becomes EMPTY without a log.
            p = Pattern.compile("(.)v");
            m = p.matcher(firmwareVersionString);
            if (m.find()) {
                String typeString = firmwareVersionString.substring(m.start(), m.start() + 1);
                firmwareVersion.type = FirmwareType.fromCode(typeString);
            }
        }
        return firmwareVersion;
    }

}
