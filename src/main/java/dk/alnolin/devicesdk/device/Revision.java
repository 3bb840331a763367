/*
 * Holds a four-part version number (major, minor, bug fix, build), built either from a dotted
 * string or from up to four raw bytes, and compares by all four parts. Parts missing from the
 * input stay 0, so "2.1" and the bytes {2, 1} both give 2.1.0.0.
 */
package dk.alnolin.devicesdk.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Revision
{
    private int majorVersion;
    private int minorVersion;
    private int bugFixVersion;
    private int buildNumber;

    public static Revision createFromString(String revisionString)
    {
        return new Revision(revisionString);
    }

    public static Revision createFromData(byte[] revisionData)
    {
        return new Revision(revisionData);
    }

    private Revision(String revisionString)
    {
        parseRevision(revisionString);
    }

    private Revision(byte[] revisionData)
    {
        // Each byte is taken as signed, so 0x80 and above give negative parts; an empty array
        // leaves all four at 0, and bytes past the fourth are ignored.
        if (revisionData.length >= 1)
        {
            majorVersion = revisionData[0];
        }

        if (revisionData.length >= 2)
        {
            minorVersion = revisionData[1];
        }

        if (revisionData.length >= 3)
        {
            bugFixVersion = revisionData[2];
        }

        if (revisionData.length >= 4)
        {
            buildNumber = revisionData[3];
        }
    }

    private void parseRevision(String revision)
    {
        // Anchored at both ends, so only digits separated by single dots match: "1.2.3" matches,
        // while "v1.2" or "1..2" does not and yields 0.0.0.0.
        Pattern pattern = Pattern.compile("(^\\d+(\\.\\d+)*$)");
        Matcher matcher = pattern.matcher(revision);
        boolean matchFound = matcher.find();

        if (matchFound)
        {
            // Split the matched version string into its dot-separated components
            String[] versionComponents = matcher.group(1).split("\\.");

            if (versionComponents.length >= 1)
            {
                majorVersion = Integer.parseInt(versionComponents[0]);
            }

            if (versionComponents.length >= 2)
            {
                minorVersion = Integer.parseInt(versionComponents[1]);
            }

            if (versionComponents.length >= 3)
            {
                bugFixVersion = Integer.parseInt(versionComponents[2]);
            }

            if (versionComponents.length >= 4)
            {
                buildNumber = Integer.parseInt(versionComponents[3]);
            }
        }
        else
        {
            // A non-matching string sets all four parts to 0 explicitly.
            majorVersion = 0;
            minorVersion = 0;
            bugFixVersion = 0;
            buildNumber = 0;
        }
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    public int getBugFixVersion()
    {
        return bugFixVersion;
    }

    public int getBuildNumber()
    {
        return buildNumber;
    }


    @Override
    public String toString()
    {
        return String.format("%d.%d.%d.%d", majorVersion, minorVersion, bugFixVersion, buildNumber);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Revision revision = (Revision) o;

        if (bugFixVersion != revision.bugFixVersion) return false;
        if (buildNumber != revision.buildNumber) return false;
        if (majorVersion != revision.majorVersion) return false;
        if (minorVersion != revision.minorVersion) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares, so equal revisions hash alike.
        int result = majorVersion;
        result = 31 * result + minorVersion;
        result = 31 * result + bugFixVersion;
        result = 31 * result + buildNumber;
        return result;
    }
}
