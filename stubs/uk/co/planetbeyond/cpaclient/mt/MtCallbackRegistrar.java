package uk.co.planetbeyond.cpaclient.mt;

/** Stand-in for the CPA client's callback registrar: holds the handler of delivery reports. */
public class MtCallbackRegistrar {

	private static final MtCallbackRegistrar instance = new MtCallbackRegistrar();
	private volatile MtCallbackHandler globalCallbackHandler;

	public static MtCallbackRegistrar getInstance() {
		return instance;
	}

	public void registerGlobalCallbackHandler(MtCallbackHandler handler) {
		globalCallbackHandler = handler;
	}

	public MtCallbackHandler getGlobalCallbackHandler() {
		return globalCallbackHandler;
	}
}
