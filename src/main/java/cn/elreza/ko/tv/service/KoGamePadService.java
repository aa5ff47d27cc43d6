package cn.elreza.ko.tv.service;

import cn.elreza.ko.gp.GamePadManager;
import cn.elreza.ko.gp.GamePadService;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.tv.service.net.TVAServer;
import cn.elreza.ko.util.AppUtils;
import cn.elreza.ko.util.DeviceUtils;

/**
 * The app's gamepad service (the one GamePadServiceAgent binds to): it starts the gamepad monitor,
 * with the virtual-pad server and the device providers, and the TV-assistant server.
 */
public class KoGamePadService extends GamePadService {

    private static final Logger LOG = Logger.getLogger(KoGamePadService.class);

    @Override
    public void onCreate() {
        // The monitor comes first: GamePadService registers with the providers that it makes.
        GamePadManager.getInstance().startMonitor(getApplicationContext());
        super.onCreate();
        TVAServer server = TVAServer.getInstance(this);
        server.updateServerInfo(DeviceUtils.getModelString(), DeviceUtils.getUDID(this), AppUtils.getVersionName(this));
        server.setOnClientRequestListener(new ClientRequestHandler(getApplicationContext(), server));
        LOG.i("TV assistant server started: " + server.start());
    }

    @Override
    public void onDestroy() {
        TVAServer.getInstance(this).stop();
        GamePadManager.getInstance().stopMonitor();
        super.onDestroy();
    }
}
