package de.zenrotec.dreamepg.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver status from /web/about (filled by ReceiverInfoHandler): tuners, disks, versions,
 * network and the service currently tuned.
 */
public final class Box {
	public final List<KeyValue> nims = new ArrayList<KeyValue>();
	public final List<StorageInfo> hdds = new ArrayList<StorageInfo>();

	public String enigmaVersion, imageVersion, webifVersion, fpVersion, model;
	public String lanMac, lanDhcp, lanIp, lanMask, lanGateway;
	public String serviceName, serviceNamespace, serviceAspect, serviceProvider;
	public String videoWidth, videoHeight, serviceVideoSize;
	public String audioPid, videoPid, pcrPid, pmtPid, txtPid, tsId, onId, sId;
}
