package uk.co.planetbeyond.cpaclient.mo;

/** Stand-in for the CPA client's MO registrar: holds the handler that the listener hands MOs to. */
public class MoRegistrar {

	private static final MoRegistrar instance = new MoRegistrar();
	private volatile MoHandler globalMoHandler;

	public static MoRegistrar getInstance() {
		return instance;
	}

	public void registerGlobalMoHandler(MoHandler handler) {
		globalMoHandler = handler;
	}

	public MoHandler getGlobalMoHandler() {
		return globalMoHandler;
	}
}
