package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.TimerMatch;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.parser.ResponseHandler;
import de.zenrotec.dreamepg.parser.SimpleXmlParser;
import de.zenrotec.dreamepg.parser.TimerXmlHandler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressLint("DefaultLocale")
public final class DeviceClient
{
    protected static DeviceClient instance = null;

    public String resultMessage = "Unknown";
    public static String lastResult = "";
    public static String unreachableError = "ENETUNREACH";
    private boolean secure = true;
    private StringBuilder buffer = new StringBuilder();

    private SAXParser saxParser = null;
    private boolean authPending = false;

    public final List<?> loadAutotimers()
    {
        if (secure)
        {
            resultMessage = "";
            return fetchEntries("/autotimer", new TimerXmlHandler("timer"));
        }
        else
        {
            // Download XML
            org.a.a.b.a.c ftpClient = openFtp();
            if (ftpClient == null)
            {
                return null;
            }

            InputStream is = null;
            try
            {
                ftpClient.r();
                ftpClient.t();
                ftpClient.s();
                is = ftpClient.e("/etc/enigma2/autotimer.xml");
                if (is != null)
                {
                    ResponseHandler handler = new TimerXmlHandler("timer");
                    XMLReader xr = saxParser.getXMLReader();
                    InputSource in = new InputSource(is);
                    xr.setContentHandler(handler);
                    xr.parse(in);

                    return handler.results;
                }
                else
                {
                    return null;
                }
            }
            catch (IOException e)
            {
                EpgManager.logDebug("IOException loading autotimer.xml");
            }
            catch (SAXException e)
            {
                EpgManager.logDebug("SAXException loading autotimer.xml");
            }
            finally
            {
                try
                {
                    if (ftpClient != null)
                    {
                        ftpClient.l();
                    }

                    if (is != null)
                    {
                        is.close();
                    }

                    ftpClient.b();
                }
                catch (IOException e)
                {
                }
            }
        }
        return null;
    }

    public final boolean saveAutotimer(AutoTimer at, AutoTimer oldAt)
    {
        if (secure)
        {
            String request = "autotimer/edit?name=" + DeviceClient.urlEncode(at.getName());
            if (at.label != null && at.label.length() > 0)
            {
                request += "&id=" + DeviceClient.urlEncode(at.label);
            }

            request += "&match=" + DeviceClient.urlEncode(at.getDescription());
            request += "&enabled=" + DeviceClient.urlEncode(at.getEnabledText());
            request += "&timespanFrom=" + DeviceClient.urlEncode(at.getCategory());
            request += "&timespanTo=" + DeviceClient.urlEncode(at.getDayFilter());

            long start = at.getStartTimestamp();
            if (start == 0L)
            {
                request += "&after=";
            }
            else
            {
                request += "&after=" + start;
            }

            long end = at.getEndTimestamp();
            if (end == 0L)
            {
                request += "&before=2145913200";
            }
            else
            {
                request += "&before=" + end;
            }

            request += "&searchType=" + DeviceClient.urlEncode(at.getSearchType());
            request += "&searchCase=" + DeviceClient.urlEncode(at.getCaseMode());
            request += "&encoding=" + DeviceClient.urlEncode(at.getEncoding());
            request += "&justplay=" + DeviceClient.urlEncode(at.active ? "1" : "0");
            request += "&overrideAlternatives=" + at.action;
            request += "&maxduration=" + at.getOffsetText();
            request += "&counter=" + at.durationLimit;
            request += "&offset=" + DeviceClient.urlEncode(at.nameSpec);
            request += "&afterevent=" + DeviceClient.urlEncode(at.getFirstServiceName().replace("shutdown", "deepstandby"));

            String path = at.getServiceRef2();
            if (path != null && path.length() > 0 && ! path.trim().endsWith("/"))
            {
                path = path.trim() + "/";
            }

            request += "&location=" + DeviceClient.urlEncode(path == null || path.trim().equals("/") ? "" : path);
            request += "&avoidDuplicateDescription=" + at.matchMode;
            request += "&vps_enabled=" + (at.skipRunning ? "1" : "0");
            request += "&series_labeling=" + (at.forceNew ? "1" : "0");
            request += "&tag=" + DeviceClient.urlEncode(at.getTags());
            request += "&services=" + DeviceClient.urlEncode(at.getIncludeWordsText());
            request += "&bouquets=" + DeviceClient.urlEncode(at.getExcludeWordsText());

            // Type codes: 0 title, 1 description, 2 short description, 3 day of week
            boolean title = false;
            boolean description = false;
            boolean shortDescription = false;
            boolean dayOfWeek = false;
            for (TimerMatch match : at.getExcludeMatches())
            {
                request += "&" + match.type + "=" + DeviceClient.urlEncode(match.getValue());
                if (match.getTypeCode() == 0)
                {
                    title = true;
                }
                else if (match.getTypeCode() == 1)
                {
                    description = true;
                }
                else if (match.getTypeCode() == 2)
                {
                    shortDescription = true;
                }
                else if (match.getTypeCode() == 3)
                {
                    dayOfWeek = true;
                }
            }

            if (!title)
            {
                request += "&title=";
            }

            if (!description)
            {
                request += "&description=";
            }

            if (!shortDescription)
            {
                request += "&shortdescription=";
            }

            if (!dayOfWeek)
            {
                request += "&dayofweek=";
            }

            title = false;
            description = false;
            shortDescription = false;
            dayOfWeek = false;
            for (TimerMatch match : at.getIncludeMatches())
            {
                request += "&!" + match.type + "=" + DeviceClient.urlEncode(match.getValue());
                if (match.getTypeCode() == 0)
                {
                    title = true;
                }
                else if (match.getTypeCode() == 1)
                {
                    description = true;
                }
                else if (match.getTypeCode() == 2)
                {
                    shortDescription = true;
                }
                else if (match.getTypeCode() == 3)
                {
                    dayOfWeek = true;
                }
            }

            if (!title)
            {
                request += "&!title=";
            }

            if (!description)
            {
                request += "&!description=";
            }

            if (!shortDescription)
            {
                request += "&!shortdescription=";
            }

            if (!dayOfWeek)
            {
                request += "&!dayofweek=";
            }

            List<?> results = fetchEntries(request, new SimpleXmlParser("e2simplexmlresult"));
            if (results != null && results.size() == 1)
            {
                resultMessage = ((ApiResult) results.get(0)).message;
                if (oldAt != null)
                {
                    EpgManager.logDebug("Change Autotimer: " + at.getName() + " -> " + resultMessage);
                }
                else
                {
                    EpgManager.logDebug("Add Autotimer: " + at.getName() + " -> " + resultMessage);
                }

                return ((ApiResult) results.get(0)).success;
            }

            return false;
        }
        else
        {
            // Download XML
            org.a.a.b.a.c ftpClient = openFtp();
            if (ftpClient == null)
            {
                return false;
            }

            InputStream is = null;
            try
            {
                ftpClient.r();
                ftpClient.t();
                ftpClient.s();
                is = ftpClient.e("/etc/enigma2/autotimer.xml");
                if (is != null)
                {
                    // Create Document
                    org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);

                    // Save into doc
                    Node timer = findAutotimerNode(doc.getDocumentElement(), oldAt);
                    if (timer == null)
                    {
                        timer = doc.createElement("timer");
                        doc.getElementsByTagName("autotimer").item(0).appendChild(timer);
                    }

                    Node oldNode = getOrCreateAttribute(doc, timer, "name");
                    oldNode.setNodeValue(at.getName());
                    oldNode = getOrCreateAttribute(doc, timer, "match");
                    oldNode.setNodeValue(at.getDescription());
                    oldNode = getOrCreateAttribute(doc, timer, "enabled");
                    oldNode.setNodeValue(at.getEnabledText());

                    // Create Transformer
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();

                    // Create string writer
                    StringWriter sw = new StringWriter();
                    StreamResult sresult = new StreamResult(sw);
                    transformer.transform(new DOMSource(doc), sresult);
                    String newXml = sw.toString();

                    if (ftpClient != null)
                    {
                        ftpClient.l();
                    }

                    if (is != null)
                    {
                        is.close();
                    }

                    ftpClient.b();
                    ftpClient = openFtp();
                    ftpClient.t();
                    ftpClient.s();

                    InputStream uploadStream = new ByteArrayInputStream(newXml.getBytes());

                    try
                    {
                        ftpClient.c("/etc/enigma2/");
                        return ftpClient.a("autotimer_test.xml", uploadStream);
                    }
                    finally
                    {
                        uploadStream.close();
                    }
                }
                else
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                EpgManager.logDebug("Exception saving autotimer.xml");
                EpgManager.logDebug(e.getClass().toString());
                EpgManager.logDebug(e.getMessage());
            }
            finally
            {
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }

                    ftpClient.b();
                }
                catch (IOException e)
                {
                }
            }
        }
        return false;
    }

    public final boolean saveMovieTags(List<Label> tags)
    {
        if (checkApiMovieTags())
        {
            // Download tags
            List<Label> savedTags = getTags();
            List<Label> addTags = new ArrayList<>();
            List<Label> removeTags = new ArrayList<>();
            for (Label l : tags)
            {
                if (!containsMovieTag(savedTags, l))
                {
                    addTags.add(l);
                }
            }

            for (Label l : savedTags)
            {
                if (!containsMovieTag(tags, l))
                {
                    removeTags.add(l);
                }
            }

            for (Label l : addTags)
            {
                addMovieTag(l, null);
            }

            for (Label l : removeTags)
            {
                removeMovieTag(l, null);
            }

            return true;
        }
        else
        {
            // Save list on FTP
            StringBuilder sb = new StringBuilder();
            for (Label l : tags)
            {
                sb.append(l.value);
                sb.append("\n");
            }

            org.a.a.b.a.c ftpClient = openFtp();

            if (ftpClient == null)
            {
                return false;
            }

            try
            {
                ftpClient.r();
                ftpClient.t();
                ftpClient.s();
                InputStream is = new ByteArrayInputStream(sb.toString().getBytes());
                try
                {
                    ftpClient.c("/etc/enigma2/");
                    return ftpClient.a("movietags", is);
                }
                finally
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
                EpgManager.logDebug("Exception saving movietags");
                EpgManager.logDebug(e.getClass().toString());
                EpgManager.logDebug(e.getMessage());
            }
            finally
            {
                try
                {
                    ftpClient.b();
                }
                catch (IOException e)
                {
                }
            }
        }
        return false;
    }

    private static boolean containsMovieTag(List<Label> tags, Label tag)
    {
        for (Label l : tags)
        {
            if (l.value.equals(tag.value))
            {
                return true;
            }
        }
        return false;
    }

    public final boolean removeAutotimer(AutoTimer at)
    {
        // Remove autotimer
        String request = "autotimer/remove?id=" + DeviceClient.urlEncode(at.label);

        List<?> results = fetchEntries(request, new SimpleXmlParser("e2simplexmlresult"));
        if (results != null && results.size() == 1)
        {
            resultMessage = ((ApiResult) results.get(0)).message;
            EpgManager.logDebug("Remove Autotimer: " + at.getName() + " -> " + resultMessage);

            return ((ApiResult) results.get(0)).success;
        }

        return false;
    }

    private static Node getOrCreateAttribute(org.w3c.dom.Document doc, Node n, String name)
    {
        Node temp = n.getAttributes().getNamedItem(name);
        if (temp == null)
        {
            Attr newNode = doc.createAttribute(name);
            temp = n.getAttributes().setNamedItem(newNode);

            if (temp == null)
            {
                temp = n.getAttributes().getNamedItem(name);
            }
        }
        return temp;
    }

    private static Node findAutotimerNode(Element docElm, AutoTimer a)
    {
        Node timer = null;
        if (a == null)
        {
            return timer;
        }

        NodeList timerNodes = docElm.getChildNodes();
        List<Node> nodes = new ArrayList<>();

        for (int i = 0; i < timerNodes.getLength(); i++)
        {
            Node next = timerNodes.item(i);
            if (next.getAttributes() != null)
            {
                if (attributeEquals(next, "name", a.getName()) && attributeEquals(next, "match", a.getDescription()))
                {
                    nodes.add(next);
                }
            }
        }

        if (nodes.size() > 1)
        {
            EpgManager.logDebug("Autotimer: Found more than 1 autotimer, choosing the right one");
            for (Node n : nodes)
            {
                if (attributeEquals(n, "name", a.getName()) && attributeEquals(n, "match", a.getDescription()) && attributeEquals(n, "searchType", a.getSearchType()) && attributeEquals(n, "searchCase", a.getCaseMode()) && attributeEquals(n, "from", a.getCategory()) && attributeEquals(n, "enabled", a.getEnabledText()) && attributeEquals(n, "encoding", a.getEncoding()))
                {
                    return n;
                }
            }
        }

        if (nodes.size() == 1)
        {
            return nodes.get(0);
        }

        if (timer == null)
        {
            EpgManager.logDebug("Autotimer: No timer node found, creating a new one.");
        }

        return timer;
    }

    private static boolean attributeEquals(Node timer, String attr, String compare)
    {
        if (timer.getAttributes().getNamedItem(attr) != null && compare != null && compare.equals(timer.getAttributes().getNamedItem(attr).getNodeValue()))
        {
            return true;
        }
        return false;
    }

    public final boolean playStream(String streampath, String channelName, Activity a)
    {
        String path = "4097:0:1:0:0:0:0:0:0:0:" + streampath + ":" + channelName;
        String request = "/web/mediaplayerplay?file=" + DeviceClient.urlEncode(path);

        if (PreferenceProfiles.getInstance(a) != null)
        {
            List<?> results = fetchEntries(request, new SimpleXmlParser("e2simplexmlresult"));
            if (results != null && results.size() == 1)
            {
                resultMessage = ((ApiResult) results.get(0)).message;
                EpgManager.logDebug("Played stream on receiver: " + path + " -> " + resultMessage);

                return ((ApiResult) results.get(0)).success;
            }
        }

        return false;
    }

    public final boolean executeSshCommand(String command)
    {
        boolean result = false;

        EpgManager.logDebug("Executing SSH command! " + command);
        buffer = new StringBuilder();

        try
        {
            String host = PreferenceProfiles.getInstance().getString2("edittext_host_internal", "");

            // Check that port 22 is reachable first
            Socket socket = new Socket();
            int timeout = (int) TimeUnit.SECONDS.toMillis(5);
            SocketAddress socketAddress = new InetSocketAddress(host, 22);
            socket.connect(socketAddress, timeout);
            socket.close();

            JSch jsch = new JSch();
            Session session = jsch.getSession("root", host, 22);

            String password = PreferenceProfiles.getInstance().getString2("edittext_password_ftp", "");
            if (password != null)
            {
                session.setPassword(password);
            }
            Properties config = new Properties(); 
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);

            session.connect();

            // SSH Channel
            ChannelExec channelssh = (ChannelExec) session.openChannel("exec");
            channelssh.setCommand(command);
            channelssh.setErrStream(System.err);

            InputStream inputStream = channelssh.getInputStream();
            InputStream errStream = channelssh.getErrStream();

            channelssh.connect(0);

            String out = null;
            while (!channelssh.isClosed())
            {
                out = readStream(inputStream);
                if (out != null && out.trim().length() > 0)
                {
                    buffer.append(out);
                    buffer.append("\n");
                }
            }

            out = readStream(inputStream);
            if (out != null && out.trim().length() > 0)
            {
                buffer.append(out);
            }

            int exitStatus = channelssh.getExitStatus();
            channelssh.disconnect();
            session.disconnect();

            if (exitStatus == 1)
            {
                EpgManager.logDebug("ERROR: Executing SSH command finished with exit status 1! " + command + " Response: " + buffer.toString().trim() + readStream(errStream));
            }
            else
            {
                EpgManager.logDebug("Executing SSH command finished successfully! " + command + " Response: " + buffer.toString());
                result = true;
            }
        }
        catch (Exception e)
        {
            EpgManager.logDebug("Exception SSH: " + e.getMessage());
        }
        return result;
    }

    private static String readStream(InputStream inputStream) throws IOException
    {
        String result = "";
        while (inputStream != null && inputStream.available() > 0)
        {
            result = result + (char) inputStream.read();
        }
        return result;
    }

    public final boolean moveFile(String source, String dest, Long fileSize)
    {
        boolean success = copyWithRetries(source, dest, fileSize);
        if (success)
        {
            String sourceDir = source.substring(0, source.lastIndexOf("/") + 1);
            String sourceFilename = source.substring(source.lastIndexOf("/") + 1);
            sourceFilename = sourceFilename.replace(source.substring(source.lastIndexOf(".")), ".");

            if (!dest.endsWith("/"))
            {
                dest = dest + "/";
            }

            if (!sourceDir.endsWith("/"))
            {
                sourceDir = sourceDir + "/";
            }

            if (!sourceDir.equalsIgnoreCase(dest))
            {
                // Single-quote the path so the shell does not interpret it
                String target = (sourceDir + sourceFilename).replace("'", "'\\''");
                return executeSshCommand("rm '" + target + "'*");
            }
        }

        return success;
    }

    public final boolean copyWithRetries(String source, String dest, Long fileSize)
    {
        boolean success = copyRecording(source, dest, fileSize);
        if (!success)
        {
            EpgManager.logDebug("COPY FAILED: RETRY 1");
            success = copyRecording(source, dest, fileSize);
        }
        if (!success)
        {
            EpgManager.logDebug("COPY FAILED: RETRY 2");
            success = copyRecording(source, dest, fileSize);
        }
        if (!success)
        {
            EpgManager.logDebug("COPY FAILED: RETRY 3");
            success = copyRecording(source, dest, fileSize);
        }

        return success;
    }
}
