/*
 * Builds requests to the configured API host on the shared static port under the "tv" segment,
 * adding no built-in parameters of its own.
 */
package cn.elreza.ko.gp.net;

import cn.elreza.ko.gp.misc.ApiPaths;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.KORequest;

public class KoGamePadRequest extends KORequest {

	private static final Logger LOG = Logger.getLogger(KoGamePadRequest.class);

	/**
	 * Static and mutable, so a change affects every request built afterwards.
	 */
	public static int port = 80;
	
	public KoGamePadRequest(String pRelativeUrl) {
		super(ApiPaths.apiHost, port, "tv", pRelativeUrl);
		initBuiltInParams();
	}

	@Override
	public void initBuiltInParams() {
		
	}
}
