package cn.elreza.ko.gm;

import cn.elreza.ko.KOApplication;

/** The application of the game-manager tests (Task texts read KOApplication.getInstance()). */
public class GmTestApp extends KOApplication {

    @Override
    public int getProductID() {
        return 1;
    }
}
