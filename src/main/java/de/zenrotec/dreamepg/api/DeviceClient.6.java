package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.ExtraKeys;
import de.zenrotec.dvbc.player.R;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import javax.xml.parsers.SAXParser;

@SuppressLint("DefaultLocale")
public final class DeviceClient {

	public static String unreachableError = "ENETUNREACH";

	public static String buildStreamUrl(String urlPrefix, String sRef, String fileRef, boolean transcode, boolean useWebInterface) {
		
		String port = "";
		String ip = "";
		// Scheme prefixes are stripped because the scheme and urlPrefix are prepended below.
		String host = PreferenceProfiles.getInstance().getString2("edittext_host_streaming", "").replace("http://", "").replace("https://", "");
		
		if (host == null || host.length() == 0) {
			host = PreferenceProfiles.getInstance().getString2("edittext_host_internal", "").replace("http://", "").replace("https://", "");
			EpgManager.logDebug("Fallback host: " + host);
		}
		
		if (fileRef != null)
			port = PreferenceProfiles.getInstance().getString2("edittext_port_streaming_movie", "80");
		else
			port = PreferenceProfiles.getInstance().getString2("edittext_port_streaming_service", "8001");
			
		// The web interface port overrides the streaming ports, but transcoding below overrides it
		// again.
		if (useWebInterface)
			port = PreferenceProfiles.getInstance().getString2("edittext_port_internal", "80");
		
		String params = "";
		String separator = "";
		String sep2= "";
		if (transcode && PreferenceProfiles.getInstance().getBoolean2("transcoding_enabled", false)) {
			port = PreferenceProfiles.getInstance().getString2("port_transcoding", "8002");
			int transcoding_type = PreferenceProfiles.getInstance().getInt2("transcoding_type", 0); 

			
			if (transcoding_type == 1 && fileRef == null) {
				
				// RTSP transcoding returns early, so the https checks and web interface paths
				// below never apply to it.
				String url = "rtsp://" + urlPrefix + host + ":" + port + "/stream?ref=" + urlEncode(sRef);
				
				
				if (PreferenceProfiles.getInstance().getBoolean2("transcoding_params_enabled", false)) {
					String audiorate = "90";
					String videobitrate = PreferenceProfiles.getInstance().getString2("transcoding_bitrate", "500000");
					Integer int_videorate = Integer.valueOf(videobitrate);
					// Bitrate is stored in bits per second but sent in kbit/s, e.g. 500000 becomes
					// 500; a non-numeric setting throws NumberFormatException out of this method.
					int_videorate = int_videorate / 1000;
					url += "&video_bitrate=" + int_videorate + "&audio_bitrate=" + audiorate;
				
				}
				return url;
			} else if (transcoding_type == 1 && fileRef != null) {
				  // File playback with this transcoding type falls back to the plain movie port
				  // with no transcoding parameters.
				  port = PreferenceProfiles.getInstance().getString2("edittext_port_streaming_movie", "80");
			} else if (transcoding_type == 2) {
				String hwbitrate = PreferenceProfiles.getInstance().getString2("transcoding_bitrate", "500000");
				Integer int_bitrate = Integer.valueOf(hwbitrate);
				
				String hwwidth = "1280";
				String hwheight = "720";
				String transcoding_resolution = PreferenceProfiles.getInstance().getString2("transcoding_resolution", "1280x720");
				
				if (transcoding_resolution != null && transcoding_resolution.contains("x")) {
					
					
					hwwidth = transcoding_resolution.substring(0, transcoding_resolution.indexOf("x"));
					hwheight = transcoding_resolution.substring(transcoding_resolution.indexOf("x") + 1);
				}
				

				String hwframerate = PreferenceProfiles.getInstance().getString2("transcoding_framerate", "25000");
				
				// This transcoding type joins all parameters with "?", including the one after the
				// service ref, e.g.
				// bitrate=500000?width=1280?height=720?aspectratio=0?framerate=25000.
				params = "bitrate=" + int_bitrate + "?width=" + hwwidth + "?height=" + hwheight + "?aspectratio=0?framerate=" + hwframerate;
				separator = "?";
				sep2 = "?";
			} else if (transcoding_type == 3) {
					String hwbitrate = PreferenceProfiles.getInstance().getString2("transcoding_bitrate", "500000");
					Integer int_bitrate = Integer.valueOf(hwbitrate);
					String hwsize = "480p";
					String transcoding_resolution = PreferenceProfiles.getInstance().getString2("transcoding_resolution", "1280x720");
					
					if (transcoding_resolution != null && transcoding_resolution.contains("x")) {
						
						String hwheight = transcoding_resolution.substring(transcoding_resolution.indexOf("x")+1);
						
						// Heights other than 480, 576, 720 and 1080 keep the 480p default.
						if (hwheight.equals("480")) hwsize = "480p";
						else if (hwheight.equals("576")) hwsize= "576p";
						else if (hwheight.equals("720")) hwsize = "720p";
						else if (hwheight.equals("1080")) hwsize = "1080p";
					}
				
				// Here only the first parameter follows "?"; for files the parameters are appended
				// with "&" after the file query.
				params = "bitrate=" + int_bitrate + "&size=" + hwsize;
				separator = "?";
				sep2 = "&";
			}
		}

			
		ip = "http://";

		if (fileRef != null && PreferenceProfiles.getInstance().getBoolean2("check_https_stream", false))
			ip = "https://";

		// Transcoding https is checked last, so it wins over the file stream setting.
		if (transcode && PreferenceProfiles.getInstance().getBoolean2("check_https_transcoding", false))
			ip = "https://";

		ip += urlPrefix;
		ip += host;
		ip += ":";
		ip += port;
		

		if (useWebInterface) {
			if (fileRef != null) {
				return ip + "/web/ts.m3u?file=" + urlEncode(fileRef);
			} else {
				// The service ref is sent unencoded on this path, unlike the other branches.
				return ip + "/web/stream.m3u?ref=" + sRef;
			}
		} else {
				if (fileRef != null) {
					return ip + "/file?file=" + urlEncode(fileRef) + sep2 + params;
				} else {
					return ip + "/" + urlEncode(sRef) + separator + params;
				}
			}
		
	}
	
	public static boolean isStreamUrl(String ref) {
		return (ref != null && (ref.startsWith("4097") || ref.startsWith("http")  || ref.startsWith("rts")  || ref.startsWith("rtm") || ref.contains(":http") || ref.contains(":rts")));
	}
	
	public static String extractIptvUrl(String ref, String port) {

		String returnUrl = ref;
		
		try {
			if (ref == null)
				return ref;
	
			if (ref.startsWith("4097"))
				returnUrl = URLDecoder.decode(ref.substring(23), "UTF-8");
			else 
				returnUrl = URLDecoder.decode(ref, "UTF-8");
	
			// Cut to original url without enigma2 stuff
			if (returnUrl.contains(":http"))
				returnUrl = returnUrl.substring(returnUrl.indexOf(":http") + 1);
			else if (returnUrl.contains(":rts"))
				returnUrl = returnUrl.substring(returnUrl.indexOf(":rts") + 1);
	
			// Cut again if there is other stuff at the end
			if (returnUrl.contains(".ts:"))
				returnUrl = returnUrl.substring(0, returnUrl.lastIndexOf(".ts:") + 3);
			
			// Finally remove port from url
			if (port != null && returnUrl.endsWith(":" + port)) {
				// The port is removed only when it is the very end of the URL.
				returnUrl = returnUrl.substring(0, returnUrl.lastIndexOf(":" + port));
			}
		} catch (Exception e) {
			// On a decode failure the original ref or the partly cut value is returned.
			EpgManager.logDebug("getIPTVURL Error" + e.getMessage());
		}
	
		return returnUrl;

	}
	
	
	public static boolean launchStream(Intent intent, Activity context, String title, String url, String sRef, String recRef,
			EpgEvent event, boolean force, String group, String iptvUrl, boolean isIPTV) {

		try {
			
			if (EpgManager.getInstance(context).isDreamPlayer()) {
				try {
					String duration = "";
					String start = "";
					String end = "";
					String titleNext = "";
					String bouquet = "";
					
					if (event != null) {
						// Minutes, truncated; durations under a minute give "0".
						duration = "" + (event.durationSeconds / 60);
						start = "" + event.getStartMillis();
						end = "" + event.getEndMillis();
						if (event.linked != null)
							titleNext = event.linked.getName();
					}
					
					if (event != null) {
						
						if (event.description != null)
							bouquet = event.description;
						else {
							Bouquet foundBouquet = EpgManager.getInstance(context).findBouquetByRef(event.subtitle);
							if (foundBouquet != null)
								bouquet = foundBouquet.title;
						}
					} else if (group != null) {
						Bouquet foundBouquet = EpgManager.getInstance(context).findBouquetOfServiceRef(group);
						if (foundBouquet != null)
							bouquet = foundBouquet.title;
					}
					
					String progress = "0";
					
					if (event != null)
						progress = "" + event.priorityValue;
					// A recording ref takes priority over a service ref; with neither the stream
					// is reported as IPTV with a null ref.
					if (recRef != null && recRef.length() > 0)
						EpgManager.getInstance(context).notifyListeners("STREAM_PLAYER", Arrays.asList(title, url, "movie", recRef, iptvUrl, duration, start, end, titleNext, bouquet, Boolean.valueOf(force).toString(), group, progress));
					else if (sRef != null)
						EpgManager.getInstance(context).notifyListeners("STREAM_PLAYER", Arrays.asList(title, url, "svc", sRef, iptvUrl, duration, start, end, titleNext, bouquet, Boolean.valueOf(force).toString(), group, progress));
					else 
						EpgManager.getInstance(context).notifyListeners("STREAM_PLAYER", Arrays.asList(title, url, "iptv", null, iptvUrl, duration, start, end, titleNext, bouquet, Boolean.valueOf(force).toString(), group, progress));
	
					// Returning here means any listener handles playback; the intent is not
					// started.
					return true;
	
				} catch (Exception e) {
					// Fall back to the chooser below
				}
	
			} else {
	
				try {
					// Generic
					putStreamExtras(intent, title, sRef, recRef, event, url, isIPTV);
					String streamApp = PreferenceProfiles.getInstance(context).getString2("streaming_app", "");

					// Force?
					if (MainActivity.iSessionToken == 1)
						streamApp = "Ask";


					if (!"System".equals(streamApp)) {

						// A missing or uninstalled configured app also falls back to the chooser
						// instead of failing.
						if ("Ask".equals(streamApp) || streamApp == null || streamApp.length() == 0 || !EpgManager.getInstance(context).isPackageInstalled(streamApp))
						{
							intent = Intent.createChooser(intent, context.getString(R.string.stream_with));
						} else {

							intent.setPackage(streamApp);
						}

					}
					
					putStreamExtras(intent, title, sRef, recRef, event, url, isIPTV);
					if (context != null && intent != null)
						context.startActivity(intent);

					return true;
				} catch (Exception e) {
					// Fall back to the chooser below
				}
			}

		} catch (Exception e) {
			// Fallback
		}

		// Last resort for any earlier failure; it returns false only if even the chooser cannot
		// start.
		try {
			intent = Intent.createChooser(intent, context.getString(R.string.stream_with));
			putStreamExtras(intent, title, sRef, recRef, event, url, isIPTV);
			context.startActivity(intent);
			return true;

		} catch (Exception e) {
			return false;
		}

	}

	private static void putStreamExtras(Intent intent, String title, String sRef, String recRef, EpgEvent event,
			String url, boolean isIPTV) {
		
		if (intent == null)
			return;
		
		if (title != null)
			intent.putExtra(ExtraKeys.titleKey, title);
		
		if (url != null)
			intent.putExtra(ExtraKeys.urlKey, url);

		if (sRef != null) {
			intent.putExtra(ExtraKeys.serviceRefKey, sRef);
			EpgManager.logDebug("Stream intent sRef " + sRef);
		} else if (event != null && event.getServiceRef() != null) {
			intent.putExtra(ExtraKeys.serviceRefKey, event.getServiceRef());
			EpgManager.logDebug("Stream intent sRef2 " + event.getServiceRef());
		}

		if (recRef != null)
			intent.putExtra(ExtraKeys.fileKey, recRef);
		
		if (event!= null && (event.durationSeconds / 60) > 0)
			intent.putExtra(ExtraKeys.durationKey, "" + (event.durationSeconds / 60));

		if (event != null && event.getStartMillis() > 0)
			intent.putExtra(ExtraKeys.startKey, "" + event.getStartMillis());

		if (event != null && event.getEndMillis() > 0)
			intent.putExtra(ExtraKeys.endKey, "" + event.getEndMillis());

		if (event != null && event.getServiceName() != null)
			intent.putExtra(ExtraKeys.serviceNameKey, event.getServiceName());

		if (event != null && event.linked != null)
			intent.putExtra(ExtraKeys.titleNextKey, event.linked.getName());

		// Progress is sent only when a linked event exists, unlike the player path, which always
		// sends it.
		if (event != null && event.linked != null)
			intent.putExtra(ExtraKeys.progressKey, "" + event.priorityValue);
		
		if (isIPTV)
			intent.putExtra(ExtraKeys.iptvKey, "1");

		if (event != null && event.description != null) {
			intent.putExtra(ExtraKeys.bouquetKey, event.description);
			EpgManager.logDebug("Stream intent bouquet " + event.description);

		} else if (event != null) {
			// Null context assumes the manager instance already exists.
			Bouquet foundBouquet = EpgManager.getInstance((Context) null).findBouquetByRef(event.subtitle);
			if (foundBouquet != null) {
				intent.putExtra(ExtraKeys.bouquetKey, foundBouquet.title);
				EpgManager.logDebug("Stream intent 2 " + foundBouquet.title);
			}
		}


	}
	

	private static boolean startVlc(Intent intent, Activity context, String title) {
		try {
			intent.setPackage("org.videolan.vlc");
			if (context != null) {
				if (title != null)
					intent.putExtra("title", title);
				context.startActivity(intent);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	public boolean busy = false;
	private SAXParser saxParser = null;
	

	public void saveCovers(ArrayList<String> serviceRefs, Context context, EpgDatabase db) {
		
		org.a.a.b.a.c client = DeviceClient.this.openFtp();
		
		if (client != null) {
			String lastRecording = "";
			try {
			
				// Set-up calls on the FTP client must run before any file is requested.
				client.r();
		
				client.t();
	
				client.s();
				
				int i = 0;
	
				EpgManager.getInstance(context).notifyListeners("PROGRESS_COVER_START", serviceRefs.size());
	
				for (String serviceRef : serviceRefs) {
					Bitmap bitmap2 = null;
					InputStream is = null;
					try {
						EpgManager.getInstance(context).notifyListeners("PROGRESS_COVER_COUNT", i);
	
						i++;
						
						// Keeps the path from the first ":/" on, dropping the leading slash-colon
						// part of the service ref; with no ":/" indexOf gives -1 and the whole ref
						// is kept.
						lastRecording = serviceRef.substring(serviceRef.indexOf(":/") + 1);
						
	
						// Files without an extension, or whose only dot is the first character,
						// are skipped.
						if (lastRecording.lastIndexOf(".") > 0) {
							String base = lastRecording.substring(0, lastRecording.lastIndexOf("."));
							String checkFile = base + ".jpg";
	
							is = client.e(checkFile);
	
							if (is == null) {
								checkFile = base + ".png";
								is = client.e(checkFile);
							}
	
							// Retry with the umlauts of the name double encoded
							if (is == null) {
								checkFile = doubleEncodeUmlauts(base) + ".jpg";
								is = client.e(checkFile);
							}
	
							if (is == null) {
								checkFile = doubleEncodeUmlauts(base) + ".png";
								is = client.e(checkFile);
							}
	
	
							if (is != null) {
								bitmap2 = getSafeBitmap(is, client, checkFile, 500, false, 500); 
								
								// Completes the pending FTP transfer so the next cover can be
								// fetched on the same connection.
								client.l();
	
								ContentValues update = new ContentValues();
	
								db.database.beginTransaction();
	
								byte[] imageByteArray = null;
	
								if (bitmap2 != null) {
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
	
									bitmap2.compress(Bitmap.CompressFormat.PNG, 100, stream);
	
									imageByteArray = stream.toByteArray();
								}
								// A failed decode still writes a null cover, clearing any earlier
								// one for this recording.
								update.put("cover", imageByteArray);
								String whereClause = "servicereffile = \""
										+ EpgDatabase.sanitizeServiceRef(serviceRef) + "\"";
								db.database.update("movies", update, whereClause, null);
								
								// The high-quality table receives a new row on every run; nothing
								// here removes older rows.
								if (PreferenceProfiles.getInstance().getBoolean2("check_use_cover_hq", false)) {
									ContentValues children = new ContentValues();
									children.put("serviceref", EpgDatabase.sanitizeServiceRef(serviceRef));
									children.put("coverhq", imageByteArray);
									db.database.insert("cover", null, children);
									
								}
									
	
								db.database.setTransactionSuccessful();
								db.database.endTransaction();
								if (bitmap2 != null && !bitmap2.isRecycled())
									bitmap2.recycle();
							}
						}
	
					} catch (Exception e) {
						EpgManager.logDebug("Exception loading cover: " + lastRecording);
						// Reconnect before the next cover
						try { client.b(); } catch (IOException e2) { }
						// After any failure the connection is rebuilt so later covers still load;
						// if that returns null, the next cover fails the same way.
						client = DeviceClient.this.openFtp();
					} catch (OutOfMemoryError e) {
						EpgManager.logDebug("Exception loading cover: Out of memory " + lastRecording);
					}
				}
				
			} catch (Exception e) {
				EpgManager.logDebug("Exception loading cover: " + lastRecording);
			} catch (OutOfMemoryError e) {
				EpgManager.logDebug("Exception loading cover: Out of memory " + lastRecording);
			} finally {
				// The connection is always closed, even after a loop-level failure.
				try { client.b(); } catch (IOException e) { }
			}

		}
		
	}
	
	private static Bitmap getSafeBitmap(InputStream is, org.a.a.b.a.c client, String checkFile, int defaultSize, boolean square, int maxHeight) throws IOException {
		
		// is2 tracks whichever stream is open last so the finally block closes it; the first
		// stream is closed separately before the file is fetched again.
		InputStream is2 = is;

		try {
			// Get size first
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode consumes the stream, so every branch below reopens the file
			// over FTP before decoding pixels.
			BitmapFactory.decodeStream(is, null, options);
			int imageWidth = options.outWidth;

			if (imageWidth > defaultSize) {
				// Rough downscale used only to estimate height, e.g. width 1500 with defaultSize
				// 500 gives factor 3, so a 900 high image counts as 300.
				int inSampleSize = imageWidth / defaultSize;
				int imageHeight = options.outHeight;
				imageHeight = imageHeight / inSampleSize;

				options.inSampleSize = calculateSampleSize(options,
						defaultSize, imageHeight, square, maxHeight);

				options.inJustDecodeBounds = false;

				
				// The transfer of the first stream must be completed with client.l() before the
				// same file can be requested again.
				client.l();

				is.close();

				is2 = client.e(checkFile);

				Bitmap result = BitmapFactory.decodeStream(is2, null, options);

				// A null decode is retried once from a freshly opened stream with the same
				// options; a second null is returned as is.
				if (result == null) {
					EpgManager.logDebug("Error in getSafeBitmap, result was null, using fallback " + checkFile);

					client.l();

					is2.close();

					is2 = client.e(checkFile);
					return BitmapFactory.decodeStream(is2, null, options);
				} else
					return result;
			} else {
				// No scaling
				options.inJustDecodeBounds = false;

				client.l();

				is.close();

				is2 = client.e(checkFile);

				Bitmap result = BitmapFactory.decodeStream(is2, null, options);

				if (result == null) {
					EpgManager.logDebug("Error in getSafeBitmap, result was null, using fallback " + checkFile);

					client.l();

					is2.close();

					is2 = client.e(checkFile);

					return BitmapFactory.decodeStream(is2, null, options);

				} else
					return result;

			}

		} catch (Exception e) {
			EpgManager.logError("Error getSafeBitmap", e);
		} finally {
			is2.close();
		}
		
		// Reached only after an exception; callers then store a null cover.
		return null;
	}
	
	
	private static String doubleEncodeUmlauts(String original) {

		if (original == null)
			return "";

		// Each umlaut and ß is replaced by the two characters its UTF-8 bytes form when read as
		// single-byte text, e.g. ä becomes Ã¤; names stored that way on the receiver are only
		// found by this spelling.
		String firstUTF = original.replace("\u00e4", "\u00c3\u00a4").replace("\u00fc", "\u00c3\u00bc").replace("\u00f6", "\u00c3\u00b6").replace("\u00df", "\u00c3\u0178")
				.replace("\u00c4", "\u00c3\u201e").replace("\u00dc", "\u00c3\u0153").replace("\u00d6", "\u00c3\u2013");

		return firstUTF;
	}

	
	
	
}
