package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.parser.BouquetListParser;
import de.zenrotec.dreamepg.parser.ServiceLimitParser;
import de.zenrotec.dreamepg.parser.ServiceListParser;
import de.zenrotec.dreamepg.parser.ServiceRefParser;
import de.zenrotec.dreamepg.parser.SimpleXmlParser;
import de.zenrotec.dreamepg.parser.TimerListParser;
import de.zenrotec.dreamepg.ad.json.TimerJsonParser;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dvbc.player.R;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@SuppressLint("DefaultLocale")
public final class DeviceClient
{
	protected static DeviceClient instance;

	public Resources resources;
	public String resultMessage = "Unknown";
	public String deviceName = "Unknown";
	public static int installedCount = 0;

	private String sslProtocol = "SSL";
	public static String unreachableError = "ENETUNREACH";
	
	/**
	 * Download all picons of a list
	 */
	public static void downloadPicons(Map<String, String> piconIds, Context context, int piconCount, EpgDatabase database)
	{
		EpgManager.logDebug("Downloading picons...");
		EpgManager.getInstance(context).notifyListeners("PROGRESS_PICON_START", piconCount);
		EpgManager.getInstance(context);
		List<String> piconList = EpgManager.fetchPiconList();
		int count = 0;
		int max = 0;
		
		for (Map.Entry<String, String> piconId : piconIds.entrySet())
		{
			EpgManager.getInstance(context).notifyListeners("PROGRESS_PICON_COUNT", count);
			EpgManager.getInstance(context);
			String piconUrl = EpgManager.findPiconFile(piconList, piconId.getValue());
			if (piconUrl != null)
			{
				EpgManager.getInstance(context);
				Bitmap bitmap = EpgManager.downloadPicon(piconUrl);
				if (bitmap != null)
				{
					int currentMax = database.savePicon(piconId.getKey(), bitmap);
					if (currentMax > max)
						max = currentMax;
					installedCount++;
				}
			}
			count++;
		}
		
		if ((long)max > PreferenceProfiles.getInstance(context).getLong2("maxPiconWidth", 0L))
			PreferenceProfiles.getInstance(context).putLong("maxPiconWidth", (long)max);
	}
	
	/**
	 * Get a list of all directories
	 */
	private List<String> getDirsRecursive(String path, org.a.a.b.a.c client)
	{
		List<String> folders = new ArrayList<String>();
		if (!path.endsWith("/") && !path.endsWith("\\"))
			path = path + "/";
        folders.add(path);

		try
		{	
		    for (org.a.a.b.a.g file : client.f(path))
		    {
		        if (file.a() && !file.g.toLowerCase().equals(".") && !file.g.toLowerCase().equals(".."))
		        {
		        	List<String> list = getDirsRecursive(path + file.g, client);
		        	folders.addAll(list);
		        }
		    }

		} 
		catch (Exception e)
		{
			EpgManager.logError("Exception in getDirsRecursive " + path, e);
        }
		
		return folders;
	}
	
	/**
	 * Build picon filename from picon reference
	 */
	private static String buildPiconName(String channelId, boolean small, boolean removeApp)
	{
		String[] tab = channelId.split(":");
		
		StringBuilder name = new StringBuilder();
		if (tab != null && tab.length > 2)
		{
			int i = 0;
			for (String element : tab)
			{
				if (i == 2)
				{
					if (small)
						name.append("2");
					else
						name.append("1");
				}
				else
					name.append(element);
				
				if (i < tab.length - 1)
					name.append(":");
				
				i++;
			}
		}

		String picString = name.toString();
		
		if (removeApp && picString.contains("::"))
			picString = picString.substring(0, picString.indexOf("::"));
		
		picString = picString.replace(":", "_") + ".png";
		
		return picString;
	}
	
	/**
	 * Calculate the sample size for resizing the bitmap
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean keepAspectRatio, int maxWidth)
    {
		int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        
        if (reqWidth == 220)
        {
        	if (width <= 220)
        		return 1;
        	else if (width == 300)
        		return 1;
        	else if (width == 400)
        		return 1;
        	else if (width == 800)
        		return 2;
        }

        if (reqWidth == 100)
        {
        	if (width <= 100)
        		return 1;
        	else if (width == 220)
        		return 2;
        	else if (width == 400)
        		return 4;
        	else if (width == 800)
        		return 8;
        }

        // Wenn das Bild groesser ist als erlaubt => Downsampling
        if (height > reqHeight || width > reqWidth)
        {	
        	int halfHeight = height / 2;
        	int halfWidth = width / 2;

            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth)
                sampleSize *= 2;
            
            // Might still be too big here
            if (keepAspectRatio && (halfWidth / sampleSize != reqWidth))
            	sampleSize *= 2;
        }
        
        if ((width / sampleSize) > maxWidth)
        	sampleSize *= 2;

        return sampleSize;
    }
	
	public final List<TimerEntry> getTimers(boolean checkVpsPlugin, boolean alwaysUseFallback)
	{
		while (true)
		{
			setError("");
	        String url = "/web/timerlist";
	        
	        if (usesApiEditor() && !alwaysUseFallback)
	        {
	        	url = "/api/timerlist";
	        }
	        else
	        {
	        	if (checkVpsPlugin && !alwaysUseFallback)
	        		url = "/vpsplugin/web/timerlist";
	        }
	
	        List<TimerEntry> list;
	        if (usesApiEditor() && !alwaysUseFallback)
	        {
	        	list = (List<TimerEntry>)fetchFor(url, new TimerJsonParser());
	        }
	        else
	        	list = (List<TimerEntry>)fetchFor(url, new TimerListParser("e2timer"));
	    
	        // Remove EPGRefresh
	        if (list != null)
	        {
	        	for (int i = list.size() - 1; i >= 0; i--)
	        	{
	        		if (list.get(i).name != null && "EPGRefresh".equalsIgnoreCase(list.get(i).name))
	        			list.remove(i);
	        	}
	        }
		
	        if ((list != null && list.size() != 0) || alwaysUseFallback)
	        {
	        	if (list != null && list.size() == 0 && resultMessage != null && resultMessage.length() > 0)
	        		list = null;
	        
				return list;
	        }
	        else
			{
				EpgManager.logDebug("ERROR getting timer from API, using fallback");
				
				// Use fallback
				checkVpsPlugin = false;
				alwaysUseFallback = true;
			}
		}
	}
	
	public final List<Bouquet> getBouquets(Context context, boolean keepEmpty)
	{
		EpgManager.logDebug("Get bouquets");
		String url = "/web/getservices";
		List<Bouquet> map = (List<Bouquet>)fetchFor(url, new ServiceLimitParser("e2service", EpgManager.getInstance(context).getMaxServices()));
		if (map == null)
			map = new ArrayList<Bouquet>();
		
		for (Bouquet bouquet : map)
		{
			List<Service2> res = (List<Service2>)fetchFor("/web/getservices?sRef=" + urlEncode(bouquet.serviceRef), new ServiceListParser("e2service"));
			if (res != null)
				bouquet.setServices(res);
		}
		
		if (map == null)
			map = new ArrayList<Bouquet>();
		
		int countChans = 0;
		for (Bouquet bouquet : map)
		{
			countChans += bouquet.shown.size();
		}
		
		if (map.size() == 0 || countChans == 0)
		{
			EpgManager.logDebug("Workaround: Using alternative bouquet listing");
			map = (List<Bouquet>)fetchFor("/web/getallservices", new BouquetListParser("e2bouquet", EpgManager.getInstance(context).getMaxServices()));
		}

		if (map == null)
			map = new ArrayList<Bouquet>();
		
		try
		{
			if (map.size() > 0 && PreferenceProfiles.getInstance().getBoolean2("check_radio_bq", true))
			{
				// Radio
				List<Bouquet> radio = (List<Bouquet>)fetchFor("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet", new ServiceLimitParser("e2service", EpgManager.getInstance(context).getMaxServices()));
				
				if (radio == null)
					radio = new ArrayList<Bouquet>();
				
				for (Bouquet r : radio)
				{
					List<Service2> res = (List<Service2>)fetchFor("/web/getservices?sRef=" + urlEncode(r.serviceRef), new ServiceListParser("e2service"));
					if (res != null)
					{
						r.setServices(res);
						r.setName("Radio: " + r.title);
						r.radio = true;
						map.add(r);
					}
				}
			}
			
			// Remove empty bouquets
			if (!keepEmpty && map != null)
			{
				for (int i = map.size() - 1; i >= 0; i--)
				{
					if (map.get(i).shown.size() == 0)
						map.remove(i);
				}
			}
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error getting bqs: " + e.getMessage());
		}
		
		try
		{
			resolveBouquetRefs(map);
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error replacing bqs: " + e.getMessage());
		}
		
		return map;
	}
	
	public final Bouquet loadBouquetServices(Bouquet bouquet, String serviceRef)
	{
		EpgManager.logDebug("Get services for bouquets");
		String url = "/web/getservices?sRef=";
		
		List<Service2> res = (List<Service2>)fetchFor(url + urlEncode(serviceRef), new ServiceListParser("e2service"));
		if (res != null)
			bouquet.setServices(res);
		
		resolveBouquetRef(bouquet);
		
		return bouquet;
	}
	
	public final List<Bouquet> getBouquetsWithoutServices(Context context, boolean keepEmpty)
	{
		EpgManager.logDebug("Get bouquets without services");
		
		String url = "/web/getservices";
		List<Bouquet> map = (List<Bouquet>)fetchFor(url, new ServiceLimitParser("e2service", EpgManager.getInstance(context).getMaxServices()));
		
		try
		{
			if (PreferenceProfiles.getInstance().getBoolean2("check_radio_bq", true))
			{
				// Radio
				List<Bouquet> radio = (List<Bouquet>)fetchFor("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet", new ServiceLimitParser("e2service", EpgManager.getInstance(context).getMaxServices()));
				
				for (Bouquet r : radio)
				{
					r.setName("Radio: " + r.title);
					r.radio = true;
					map.add(r);
				}
			}
			
			// Remove empty bouquets
			if (!keepEmpty && map != null)
			{
				for (int i = map.size() - 1; i >= 0; i--)
				{
					if (map.get(i).shown.size() == 0)
						map.remove(i);
				}
			}
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error getting bqs: " + e.getMessage());
		}
		
		try
		{
			resolveBouquetRefs(map);
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error replacing bqs: " + e.getMessage());
		}
		
		return map;
	}
	
	private List<Service2> getProviders(boolean radio)
	{
		EpgManager.logDebug("Get providers");
		String url = "/web/getservices?sRef=1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		
		if (radio)
		{
			url = "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		}
		
		List<Service2> retList = (List<Service2>)fetchFor(url, new ServiceListParser("e2service"));
		
		Service2 allServices = new Service2();
		if (radio)
		{
			allServices.setServiceName(resources.getString(R.string.all_services_radio));
			allServices.setServiceRef("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name");
		}
		else
		{
			allServices.setServiceName(resources.getString(R.string.all_services_tv));
			allServices.setServiceRef("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name");
		}
		
		if (retList != null)
			retList.add(0, allServices);
		
		return retList;
	}
	
	public final List<Service2> getServices(String parentService)
	{
		EpgManager.logDebug("Get services");
		String url = "/web/getservices?sRef=";
		
		return (List<Service2>)fetchFor(url + urlEncode(parentService), new ServiceListParser("e2service"));
	}

	private void resolveBouquetRefs(List<Bouquet> map)
	{
		for (Bouquet bq : map)
		{
			for (Service2 srv : bq.shown)
			{
				if (srv.getServiceRef().contains("FROM BOUQUET"))
				{
					srv.displayName = srv.getServiceRef();
					srv.setServiceRef(getAlternativeServiceRef(srv.getServiceRef()));
				}
			}
		}
	}

	private void resolveBouquetRef(Bouquet bq)
	{
		for (Service2 srv : bq.shown)
		{
			if (srv.getServiceRef().contains("FROM BOUQUET"))
			{
				srv.displayName = srv.getServiceRef();
				srv.setServiceRef(getAlternativeServiceRef(srv.getServiceRef()));
			}
		}
	}
	
	private String getAlternativeServiceRef(String ref)
	{
		EpgManager.logDebug("Get alternative service ref");
		List<Service2> list = (List<Service2>)fetchFor("/web/getservices?sRef=" + urlEncode(ref), new ServiceRefParser("e2service"));
		if (list != null && list.size() > 0)
			return list.get(0).getServiceRef();
		
		return ref;
	}

	private void disableCertificateChecks()
	{
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager()
				{
					public java.security.cert.X509Certificate[] getAcceptedIssuers()
					{
						return new java.security.cert.X509Certificate[]
						{};
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) { }

					public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				}
		};

		HostnameVerifier hostnameVerifier = new HostnameVerifier()
		{
			public boolean verify(String hostname, SSLSession session)
			{
				return true;
			}
		};

		try
		{
			SSLContext sc = SSLContext.getInstance(sslProtocol);
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		}
		catch (Exception e)
		{
			try
			{
				sslProtocol = "TLS";
				
				SSLContext sc = SSLContext.getInstance(sslProtocol);
				sc.init(null, trustAllCerts, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

			}
			catch (Exception e2)
			{
			}
		}
	}
	
	public final boolean zapTo(Service2 serviceRef)
	{
		if (serviceRef != null)
		{
			String url = "web/zap?sRef=" + urlEncode(serviceRef.getServiceRef());
			
			// Prefer the original service reference if one was stored
			if (serviceRef.displayName != null)
			{
				if (serviceRef.displayName.length() > 0)
					url = "web/zap?sRef=" + urlEncode(serviceRef.displayName);
			}
			
			List<ApiResult> list = (List<ApiResult>)fetchFor(url, new SimpleXmlParser("e2simplexmlresult"));
	
			if (list != null && list.size() == 1)
			{
				resultMessage = list.get(0).message;
				EpgManager.logDebug("Zapped to: " + serviceRef.serviceName2 + " -> " + resultMessage);
				
				return list.get(0).success;
			}
		}
			
		return false;
	}
	
	public final boolean deleteRecording(String serviceRef)
	{
		String url = "web/moviedelete?sRef=" + urlEncode(serviceRef);
		
		List<ApiResult> list = (List<ApiResult>)fetchFor(url, new SimpleXmlParser("e2simplexmlresult"));
			
		if (list != null && list.size() == 1)
		{
			resultMessage = list.get(0).message;
			EpgManager.logDebug("Aufnahme geloescht: " + serviceRef + " -> " + resultMessage);
			
			return list.get(0).success;
		}
			
		return false;
	}

	public final boolean updateMovieMeta(String moviePath, String serviceRef, String oldTitle, String title, String tags, boolean overwrite, boolean mergeTags)
	{
		// Try to use API
		if (tags == null)
		{
			// Rename file
			if (!serviceRef.toLowerCase().endsWith(".ts") && title.indexOf(".") > 0)
			{
				title = title.substring(0, title.lastIndexOf("."));
			}
			
			List<ApiResult> list = (List<ApiResult>)fetchFor("web/movierename?sRef=" + urlEncode(serviceRef) + "&newname=" + urlEncode(title), new SimpleXmlParser("e2simplexmlresult"));
			
			boolean res = false;
			
			if (list != null && list.size() == 1)
			{
				resultMessage = list.get(0).message;
				res = list.get(0).success;
			}
			
			if (res)
				return true;
			
			EpgManager.logDebug("Movie renaming using API failed, try with FTP.");
		}
		else
		{
			if (checkApiMovieTags())
			{
				// Update tags
				List<Label> origTags = getMovieTags(serviceRef);
				List<Label> deleteTags = new ArrayList<Label>();
				List<Label> addTags = new ArrayList<Label>();
				
				// Find out which tags are not there any more
				String[] arrNew = tags.split(" ");
				List<Label> newList = new ArrayList<Label>();
				for (String element : arrNew)
				{
					Label nextLab = new Label();
					nextLab.value = element;
					newList.add(nextLab);
				}
				
				// Find out which tags should be added
				for (String element : arrNew)
				{
					Label nextLab = new Label();
					nextLab.value = element;
					// The tags are not already there
					if (!containsMovieTag(origTags, nextLab))
					{
						if (mergeTags)
							deleteTags.add(nextLab);
						else
							addTags.add(nextLab);
					}
				}
				
				for (Label orig : origTags)
				{
					// The tag is not there any more, delete it
					if (!containsMovieTag(newList, orig) && !overwrite && !mergeTags)
						deleteTags.add(orig);
				}
				
				// Now add and delete
				for (Label l : addTags)
				{
					addMovieTag(l, serviceRef);
				}
				
				for (Label l : deleteTags)
				{
					removeMovieTag(l, serviceRef);
				}
				
				return true;
			}
			
			EpgManager.logDebug("Movie tags using API failed, try with FTP.");
		}
		
		// Store with FTP
		String metaPath = moviePath + ".meta";
		String directory = moviePath.substring(0, moviePath.lastIndexOf("/"));
		String metaName = metaPath.substring(metaPath.lastIndexOf("/") + 1);
		InputStream inputStream = null;
		
		org.a.a.b.a.c client = openFtp();
		if (client != null)
		{
			try
			{
				// Get old meta content
				client.r();
				client.t();
				client.s();
				inputStream = client.e(metaPath);
				
				if (inputStream == null)
					return false;
				
				// Get original tags, change and upload
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				
				String line;
				int i = 0;
				
				StringBuilder total = new StringBuilder();
				String newline = System.getProperty("line.separator");
				
				while ((line = br.readLine()) != null)
				{
					if (tags != null && i == 4)
					{
						if (overwrite)
						{
							total.append(line + " " + tags);
						}
						else
						{
							if (mergeTags)
							{
								StringBuilder mergedLine = new StringBuilder();
								String[] arrOld = tags.split(" ");
								String[] arrNew = line.split(" ");
								
								List<String> remove = new ArrayList<String>();
								for (String element : arrOld)
								{
									remove.add(element);
								}

								for (String element : arrNew)
								{
									if (!remove.contains(element))
									{
										if (mergedLine.toString().length() > 0)
											mergedLine.append(" ");
										mergedLine.append(element);
									}
								}
								
								total.append(mergedLine.toString());
							}
							else
								total.append(tags);
						}
					}
					else
					{
						if (oldTitle != null && title != null && i == 1)
						{
							if (line.equals(oldTitle))
								total.append(title);
							else
								total.append(line);
						}
						else
							total.append(line);
					}
					
					total.append(newline);
					i++;
				}

				if (client != null)
					client.l();
				
				if (inputStream != null)
				{
					inputStream.close();
				}
				
				client.b();
				
				client = openFtp();
				client.t();
				client.s();
				InputStream uploadStream = new ByteArrayInputStream(total.toString().getBytes());
				
				try
				{
					client.c(directory);
					boolean resultFtp = client.a(metaName, uploadStream);
					EpgManager.logDebug("FTP result: " + resultFtp);
					return resultFtp;
				}
				finally
				{
					uploadStream.close();
				}
			}
			catch (Exception e)
			{
				EpgManager.logDebug("Exception saving movie tags");
				EpgManager.logDebug(e.getClass().toString());
				EpgManager.logDebug(e.getMessage()); 
			}
			finally
			{
				try
				{
					if (inputStream != null)
						inputStream.close();

					client.b();
				}
				catch (IOException e)
				{
				}
			}
		}
		return false;
	}

}
