package uk.co.planetbeyond.cpaclient.mt;

/** Stand-in for the CPA client's delivery report handler type. */
public interface MtCallbackHandler {

	String getParameterClassName();

	void processCallbackRequest(String response, Object parameter);
}
