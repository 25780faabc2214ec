package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.content.Context;

import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.PreferenceProfiles;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public final class DeviceClient {

	public static String unreachableError = "ENETUNREACH";
	public static String lastResult = "";
	public static int installedCount = 0;

	/**
	 * Downloads picon PNGs from the receiver over FTP and stores them in epgdb under each key of
	 * picons. It returns early, storing nothing, when the FTP host is unreachable or openFtp
	 * yields null. The counters lastResult and installedCount are static, so they describe the
	 * last run of any instance.
	 */
	public final void updatePicons(Map<String, String> picons,
	                         Context applicationContext, int numPicons, EpgDatabase epgdb) {
		org.a.a.b.a.c dcm = null;
		InputStream inStream = null;
		int iconWidth = 100;


		EpgManager.logDebug("Updating picons from receiver... ");


		String folder = PreferenceProfiles.getInstance().getString2(				"edittext_picon_dir", "");
		if (!folder.endsWith("/")) {
			folder += "/";
		}

		lastResult = "";
		installedCount = 0;

		if (isReachableInternal(PreferenceProfiles.getInstance().getString2(				"edittext_host_ftp", "")) == false) {
			return;
		}

		dcm = openFtp();


		if (dcm == null) {
			return;
		}

		List<String> extraPiconDirs;
		int i = 0;
		int p = 0;

		int maxPiconWidth = 0;


		try {

			dcm.r();
			dcm.t();
			dcm.s();

			if (EpgManager.getInstance(applicationContext).isHdDisplay()) {
				EpgManager.logDebug("Using XXHDPI picons if available");
				iconWidth = 220;
			}

			int displayHDPico = 400;

			EpgManager.getInstance(applicationContext).notifyListeners("PROGRESS_PICON_START", numPicons);

			HashMap<String, String> available = new HashMap<String, String>();

			extraPiconDirs = (List<String>) fetchFor(folder, dcm);

			// If the picon folder yields no subdirectories, the folder itself is scanned.
			if (extraPiconDirs.size() == 0) {
				extraPiconDirs.add(folder);
			}

			// Existing picons are wiped first unless only_missingpicons is set. This means a full
			// run with an unreachable folder still removes every stored picon.
			if (PreferenceProfiles.getInstance().getBoolean2(					"only_missingpicons", false) == false) {
				epgdb.deletePicons();
			}

			for (String d : extraPiconDirs) {
				lastResult = d;

				String localFolder = d;

				if (localFolder.endsWith("/") != true) {

					localFolder += "/";
				}

				EpgManager.logDebug("Scanning dir: " + localFolder);

				for (org.a.a.b.a.g sFile : dcm.f(localFolder)) {

					if (sFile.a() == false) {

						if (sFile.g.toLowerCase().endsWith(".png")) {
							available.put(sFile.g.toUpperCase().replace(" ", "_"), sFile.g);
						}
					}
				}

				List<String> uploaded = new ArrayList<String>();

				PreferenceProfiles.getInstance(applicationContext).remove(				"maxPiconWidth");

				p = 0;


				for (String key : picons.keySet()) {
					EpgManager.getInstance(applicationContext).notifyListeners("PROGRESS_PICON_COUNT", p++);

					if (key == null) {
						continue;
					}

					if (uploaded.contains(key)) {
						continue;
					}

					// The last character of every key is dropped before matching. A null key is
					// skipped above, but an empty key would make substring throw here.
					String sRef = key.substring(0, key.length() - 1);
					String compare = sRef.replace(":", "_") + ".png";
					String compare2 = null;
					String comparePart;

					if (sRef.contains("::")) {

						comparePart = sRef.substring(0, sRef.indexOf("::"));
						compare2 = comparePart.replace(":", "_") + ".png";
					}
					if (sRef.contains("http")) {

						comparePart = sRef.substring(0, sRef.indexOf("http"));

						compare2 = comparePart.replace(":", "_") + ".png";
						if (compare2.contains("_.png")) {
							compare2 = compare2.replace("_.png", ".png");
						}
					}

					String searchName = localFolder + compare;

					inStream = dcm.e(searchName);

					try {

						if (inStream == null && compare2 instanceof String) {
							searchName = localFolder + "/" + compare2;
							inStream = dcm.e(searchName);
						}
						if (inStream == null) {


							String rawName = picons.get(key);
							// The directory listing is keyed by upper case with spaces turned into
							// underscores, so the channel name gets the same normalising before
							// lookup. A null entry in picons makes this line throw, which the
							// surrounding catch logs, and the key is then left without a picon.
							if (available.containsKey(rawName.toUpperCase().replace(" ", "_") + ".PNG")) {
								compare = available.get(rawName.toUpperCase().replace(" ", "_") + ".PNG");
							} else if (available.containsKey(rawName.toUpperCase().replace(" ", "") + ".PNG")) {
								compare = available.get(rawName.toUpperCase().replace(" ", "") + ".PNG");
							} else {
								// Complex transformations only if simple ones fail
								// Build compare with transformations chained
								compare = rawName.toUpperCase()
										.replace(" ", "_")
										.replace("Ä", "AE")
										.replace("Ö", "OE")
										.replace("Ü", "UE")
										.replace("ß", "SS")
										.replace("&", "_")
										.replace("!", "")
										.replace(".", "")
										.replace("É", "E")
										.replace("é", "e")
										.replace("à", "a")
										.replace("À", "A")
										.replace("È", "E")
										.replace("è", "e")
										+ ".PNG";
								// Continue checking in available map with single check per transformation
								if (available.containsKey(compare)) {
									compare = available.get(compare);
								} else {
									// Build cascade of nested transformations
									String tempCompare = compare;

									// Each step below builds on the previous tempCompare rather
									// than on compare, so the order matters. For example, "_"
									// becomes " " and then " " is removed, so a name reaching this
									// point as "A_B.PNG" is tried later as "AB.PNG".
									tempCompare = tempCompare.replace("/", "");
									if (available.containsKey(tempCompare)) {
										compare = available.get(tempCompare);
									} else {
										tempCompare = tempCompare.replace("[HD+]", "").trim();
										if (available.containsKey(tempCompare)) {
											compare = available.get(tempCompare);
										} else {
											tempCompare = tempCompare.replace("(06-20)", "").trim();
											if (available.containsKey(tempCompare)) {
												compare = available.get(tempCompare);
											} else {
												// Replace single characters
												tempCompare = tempCompare.replace("_", " ");
												if (available.containsKey(tempCompare)) {
													compare = available.get(tempCompare);
												} else {
													tempCompare = tempCompare.replace(" ", "");
													if (available.containsKey(tempCompare)) {
														compare = available.get(tempCompare);
													} else {
														tempCompare = tempCompare.replace(" ", "_");
														if (available.containsKey(tempCompare)) {
															compare = available.get(tempCompare);
														} else {
															tempCompare = tempCompare.replace("_", "");
															if (available.containsKey(tempCompare)) {
																compare = available.get(tempCompare);
															} else {
																tempCompare = tempCompare.replace("-", "");
																if (available.containsKey(tempCompare)) {
																	compare = available.get(tempCompare);
																} else {
																	tempCompare = tempCompare.replace("+", "PLUS");
																	if (available.containsKey(tempCompare)) {
																		compare = available.get(tempCompare);
																	} else {
																		tempCompare = tempCompare.replace("*", "STAR");
																		if (available.containsKey(tempCompare)) {
																			compare = available.get(tempCompare);
																		} else {
																			tempCompare = tempCompare.replace("&", "AND");
																			if (available.containsKey(tempCompare)) {
																				compare = available.get(tempCompare);
																			} else {
																				tempCompare = tempCompare.replace("1", "");
																				if (available.containsKey(tempCompare)) {
																					compare = available.get(tempCompare);
																				} else {
																					// Final fallback - use raw name
																					compare = rawName + ".png";
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}

							// compare is never null here, because every branch above assigns it,
							// so this lookup always runs once the earlier names have failed.
							if (compare != null) {

								searchName = localFolder + "/" + compare;
								inStream = dcm.e(searchName);
							}
						}
						if (inStream == null) {

							// Unlike the earlier "::" check, this one works on the full key,
							// including its last character.
							if (key == null || !key.contains("::")) {
							} else {

								String refPart = key.substring(0, key.indexOf("::"));
								compare2 = refPart.replace(":", "_") + ".png";
								if (compare2 != null) {

									searchName = localFolder + "/" + compare2;
									inStream = dcm.e(searchName);
								}
							}
						}

						if (inStream == null) {


							// The four buildPiconName attempts cover every combination of its two
							// flags. The last one to fail leaves searchName pointing at the final
							// candidate tried.
							searchName = localFolder + "/" + buildPiconName(sRef, false, false);
							inStream = dcm.e(searchName);
						}

						if (inStream == null) {


							searchName = localFolder + "/" + buildPiconName(sRef, true, false);
							inStream = dcm.e(searchName);
						}
						if (inStream == null) {


							searchName = localFolder + "/" + buildPiconName(sRef, false, true);
							inStream = dcm.e(searchName);
						}
						if (inStream == null) {


							searchName = localFolder + "/" + buildPiconName(sRef, true, true);
							inStream = dcm.e(searchName);
						}


					} catch (Exception ex) {

						EpgManager.logError("Exception retrieving file", ex);

					}
					if (inStream != null) {
						i++;

						// The value returned by savePicon is treated as the stored picon width,
						// and the largest one seen is kept. getSafeBitmap is given 400 on HD
						// displays and 200 otherwise, and iconWidth is 220 on HD displays and 100
						// otherwise.
						int res = epgdb.savePicon(key, getSafeBitmap(inStream, dcm, searchName, iconWidth, !PreferenceProfiles.getInstance(applicationContext).getBoolean2(						"alwaysHDIcon", false), EpgManager.getInstance(applicationContext).isHdDisplay() ? displayHDPico : 200));

						if (res > maxPiconWidth) {
							maxPiconWidth = res;
						}

						// This runs after each successful retrieval, before the next file is
						// requested on the same connection.
						dcm.l();

						// Once a key has been stored, uploaded keeps it from being fetched again,
						// but only within the current directory. The list is recreated for each
						// directory in extraPiconDirs.
						uploaded.add(key);

						installedCount++;
					} else {
						EpgManager.logDebug("No picon found for: " + picons.get(key) + " / " + key + " Folder: " + localFolder);
					}

				}

				// maxPiconWidth is removed inside the loop, before each directory, and written
				// here only when it grows. So what ends up stored is the largest width from the
				// most recent directory pass that exceeded zero.
				if (maxPiconWidth > PreferenceProfiles.getInstance(applicationContext).getLong2(					"maxPiconWidth", 0L)) {
					PreferenceProfiles.getInstance(applicationContext).putLong(					"maxPiconWidth", maxPiconWidth);
				}

			}

		} catch (IOException ex) {
			EpgManager.logError("IOException loading picons", ex);

		} catch (OutOfMemoryError ex) {
			EpgManager.logDebug("Exception loading picons: Out of memory");

		} finally {
			try {
				EpgManager.logDebug("DEBUG: Before disconnect");
				dcm.b();
				EpgManager.logDebug("DEBUG: After disconnect");

				EpgManager.logDebug("Picons found: " + i + " / " + picons.size());
			} catch (IOException ex) {
			}
		}


	}

}
