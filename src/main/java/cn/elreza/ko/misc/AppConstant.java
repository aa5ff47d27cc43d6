package cn.elreza.ko.misc;

/**
 * Constants of the app.
 */
public class AppConstant {

    /**
     * The release signing certificate that KOApplication.verifyProGuard checks against. This
     * project does not hold it, so it is left empty and no signature matches.
     */
    public static final byte[] Key = new byte[0];
}
