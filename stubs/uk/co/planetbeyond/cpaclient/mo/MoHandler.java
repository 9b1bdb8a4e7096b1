package uk.co.planetbeyond.cpaclient.mo;

import uk.co.planetbeyond.cpaserver.mo.CpaMessage;

/** Stand-in for the CPA client's MO handler type: receives each inbound SMS. */
public interface MoHandler {

	void processMoRequest(CpaMessage cpaMessage);
}
