/*
 * Resolves the product's home folder, from a system property or from where its classes were
 * loaded, and builds paths under it.
 */
package solrafen.frameworks.util.product;

import java.io.File;

/**
 * Locates the folders of the installed product.
 */
public final class AppRuntime
{
    /** The daemon's home folder; defaults to the folder holding the product's jar. */
    public static final String HOME_PROP = "solrafen.home";

    private AppRuntime()
    {
    }

    /**
     * @return the folder under the daemon's home, which may not exist yet, or null without a home.
     */
    public static File findAppFolder(String pRelativePath)
    {
        File home = getHome();
        return home == null ? null : new File(home, pRelativePath);
    }

    static File getHome()
    {
        String home = System.getProperty(HOME_PROP);
        // An empty property counts as unset.
        if (home != null && home.length() > 0)
        {
            return new File(home);
        }
        try
        {
            // The code source is the jar, so its parent folder is the home; any failure, such as a
            // missing code source or a location that is not a file URI, gives null.
            File code = new File(AppRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return code.getParentFile();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
