package com.lorravan.smartdiaper.bt.firmware;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * This class stores information about the FW versions of the connected Diaper, and provides
 * methods for converting the FW version to different formats, and retrieving the FW info
 * in the stored format.
 *
 */

public class FirmwareInfo {

    private Map<FirmwareVersionType, String> allFirmwareInfo;


    public FirmwareInfo()
    {
        // Every type starts as "?", which parses to default FirmwareVersion fields.
        allFirmwareInfo = new HashMap<>();
        setFirmwareInfo(FirmwareVersionType.AppVersion, "?");
        setFirmwareInfo(FirmwareVersionType.BootloaderVersion, "?");
        setFirmwareInfo(FirmwareVersionType.SoftRadioVersion, "?");

    }


    public void setFirmwareInfo(FirmwareVersionType pVersionType, String pFirmwareInfo){
        allFirmwareInfo.put(pVersionType, pFirmwareInfo);
    }
    /**
     * This returns null for a type never set, such as UNKNOWN.
     */
    public String getFirmwareVersionString(FirmwareVersionType pVersionType){
        return allFirmwareInfo.get(pVersionType);
    }

    public FirmwareVersion getFirmwareVersionNumeric(FirmwareVersionType pVersionType){

        FirmwareVersion returnVersion = new FirmwareVersion();

        // Takes the stored version string for the specified version type, and returns it in
        // FirmwareVersion object format.

        String fullFWVersion = allFirmwareInfo.get(pVersionType);

        // find() takes the first "v" with no "_" anywhere after it. For example, "Jv1.2" gives
        // major 1, minor 2 and type HOME.
        Pattern p = Pattern.compile("v(?!.*.*_)(.*.*)");    // matches a "v" with no "_" after it, plus the rest of the string
        // If no string is stored for this type, fullFWVersion is null and this throws.
        Matcher m = p.matcher(fullFWVersion);
        if (m.find()){

            // find the desired part of the string
            String versionWithoutFrontVText = fullFWVersion.substring(m.start() + 1 , m.end());
            // The dot is escaped as a class, because a bare "." would split on every character.
            String[] parts = versionWithoutFrontVText.split("[.]");

            if (parts.length >= 2){
                // version is expected as <major> '.' <minor> ... ; anything after minor is ignored.

                Integer major = null;
                try {
                    // A part that fails to parse leaves the default value in place.
                    major = Integer.parseInt(parts[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (major != null){
                    returnVersion.major = major;
                }

                Integer minor = null;
                try {
                    minor = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (minor != null){
                    returnVersion.minor = minor;
                }

            }

            // the character before "v" gives the firmware type
            Pattern ftPattern = Pattern.compile("(.)v");
            // This uses the first "v" that has a preceding character, which need not be the "v"
            // matched above.
            Matcher ftMatcher = ftPattern.matcher(fullFWVersion);
            if (ftMatcher.find()){

                String fwTypeString = fullFWVersion.substring(ftMatcher.start(), ftMatcher.start() + 1);
                FirmwareTypes fwType = FirmwareTypes.fromString(fwTypeString);

                returnVersion.type = fwType;

            }

        }
        return returnVersion;
    }

}
