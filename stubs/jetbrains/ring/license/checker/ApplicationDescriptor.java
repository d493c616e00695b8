// Stand-in for the licence library's ApplicationDescriptor (jetbrains.ring.license.checker, not fetched):
// what the licence checker asks of the running application. Java getters, so callers may read them as properties.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.BuildStatus;
import jetbrains.ring.license.Product;

public interface ApplicationDescriptor {
    Product getProduct();

    // Milliseconds since the epoch; Long.MAX_VALUE when unknown.
    long getReleaseDate();

    int getMajorVersion();

    int getMinorVersion();

    int getBuildNumber();

    BuildStatus getBuildStatus();

    boolean isHosted();

    int getUsersNumber();

    long getIssueNumber();

    int getProjectNumber();

    int getDiskUsage();
}
