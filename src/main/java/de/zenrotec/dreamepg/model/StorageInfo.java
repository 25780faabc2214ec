/*
 * Describes a volume by device, mount point and a size text.
 */
package de.zenrotec.dreamepg.model;

public final class StorageInfo {
	public String device, mountPoint, sizeText;

	public final String getMountPoint() {
		return mountPoint;
	}

	public final String getSizeText() {
		return sizeText;
	}

	public final String getDevice() {
		return device;
	}

	/**
	 * Converts " GB" and " TB" sizes to whole gigabytes with 1000 per TB, so "1.5 TB" gives 1500
	 * and "465.8 GB" gives 465. Other units, null or bad text give 0.
	 */
	public final int getSizeInGb() {
		if (sizeText == null)
			return 0;
		
		String sizeSimplified = sizeText.replace(" GB", "");
		sizeSimplified = sizeSimplified.replace(" TB", "");
		sizeSimplified = sizeSimplified.replace(" MB", "");

		try {
			float size = Float.parseFloat(sizeSimplified);			
			
			if (sizeText.contains(" GB"))
				return (int) size;
			else if (sizeText.contains(" TB"))
				return (int) (size * 1000f);

		} catch (Exception e) {
		}

		return 0;
	}

}
