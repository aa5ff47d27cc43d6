package cn.elreza.ko.tv.service;

import android.content.Context;
import android.content.Intent;

import cn.elreza.ko.KOApplication;
import cn.elreza.ko.gm.GameManager;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.support.Reporter;

import java.io.File;

/**
 * The app: after the base start (signing check, logging, request cache) it installs the crash
 * handler, sets up reporting and the game manager, and starts the gamepad service.
 */
public class KoTvServiceApplication extends KOApplication {

    private static final Logger LOG = Logger.getLogger(KoTvServiceApplication.class);

    /** The product id that each request carries as "pid". */
    private static final int PRODUCT_ID = 1;

    @Override
    public int getProductID() {
        return PRODUCT_ID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.i("starting the KO TV service");
        getCrashHandler();
        Reporter.init(false);
        File koDir = getDownloadDir(this);
        GameManager.getInstance().init(this, new File(koDir, "system").getPath(), koDir.getPath());
        startService(new Intent(this, KoGamePadService.class));
    }

    /** Where the game manager keeps its database and the files that phones ask for. */
    static File getDownloadDir(Context pContext) {
        return new File(pContext.getFilesDir(), "ko");
    }
}
