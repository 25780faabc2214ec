package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.parser.RemoteControlParser;
import de.zenrotec.dreamepg.parser.SimpleXmlParser;
import de.zenrotec.dreamepg.ad.json.MessageJsonParser;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.DeviceInfo;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Range;
import de.zenrotec.dreamepg.timer.TimerEntry;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public final class DeviceClient {
    public static String unreachableError = "ENETUNREACH";
    protected static DeviceClient instance;
    public static String statusInfo = "";
    public DeviceInfo deviceInfo;
    private boolean stateFlag;
    private String credentials;
    private List<String> hosts;
    public String resultMessage = "Unknown";
    private StringBuilder buffer = new StringBuilder();

    public final boolean deleteTimer(final EpgEvent eventDelete) {
        if (eventDelete != null) {
            long begin = eventDelete.getStartSeconds();
            long end = eventDelete.getEndSeconds();
            String url = "/web/timerdelete?sRef="
                    + urlEncode(eventDelete.getServiceRef()) + "&begin=" + begin + "&end=" + end;
            List<?> result = this.fetchEntries(url, new SimpleXmlParser("e2simplexmlresult"));
            if (result != null && result.size() == 1) {
                this.resultMessage = ((ApiResult) result.get(0)).message;
                EpgManager.logDebug("Delete Timer: " + eventDelete.getName() + " -> " + this.resultMessage);
                boolean success = ((ApiResult) result.get(0)).success;
                // Deleting a timer that the receiver no longer has counts as success: a reply
                // starting with "No matching" is accepted even though the receiver reports
                // failure, so the caller can go on and re-add the timer.
                return !success && this.resultMessage != null && this.resultMessage.startsWith("No matching") || success;
            }
        }
        return false;
    }

    /**
     * Replaces the timer sTime with list. When sTime is null, lacks a start or end, or is not
     * running now, the old timer is deleted first and a new one is added. A timer that is running
     * now is changed in place instead, because deleting it would stop the recording. Only if that
     * change fails is it deleted and added fresh.
     */
    public final boolean saveTimer(final EpgEvent list, final EpgEvent sTime, final Context context) {
        final Date toDate = new Date();
        if (sTime == null || sTime.startTime == null || sTime.endTime == null
                || !(toDate.after(sTime.startTime) && toDate.before(sTime.endTime))) {
            this.deleteTimer(sTime);
            return this.sendTimer(list, context, null, false, false);
        }
        final boolean send = this.sendTimer(list, context, sTime, false, false);
        if (!send) {
            this.deleteTimer(sTime);
            return this.sendTimer(list, context, null, false, false);
        }
        return send;
    }

    /**
     * Builds a timeradd request, or a timerchange request when oldEvent is given, and sends it. On
     * failure it calls itself once with repeat set to true. That second try shortens the
     * description, so the recursion is at most one level deep. handleVpsTimer may also call back
     * into this method with changeEventIdWasTried set to true.
     */
    public final boolean sendTimer(final EpgEvent selectedEvent, final Context context, final EpgEvent oldEvent, boolean changeEventIdWasTried,
            boolean repeat) {
        if (selectedEvent != null) {
            // The event's recording flag is sent as the disabled parameter: "1" when isRecording()
            // is true and "0" otherwise.
            String enabled = "0";
            if (selectedEvent.isRecording()) {
                enabled = "1";
            }

            String decscription = selectedEvent.shortText;
            if (decscription == null || decscription.length() == 0) {
                decscription = selectedEvent.longText;
            }

            // The description is only cut down on the retry, as the workaround for a first request
            // that failed. For example, a 300-character text becomes its first 250 characters plus
            // "...", which is 253 characters in all.
            if (repeat && decscription != null) {
                if (decscription.length() > 250) {
                    decscription = decscription.substring(0, 250) + "...";
                }
            }

            String dirname = "&dirname=" + urlEncode(selectedEvent.path);
            String movieDir = PreferenceProfiles.getInstance().getString2("edittext_movie_dir", "/hdd/movie").trim();
            if (!movieDir.endsWith("/")) {
                movieDir += "/";
            }

            String eventPath = selectedEvent.path;
            if (eventPath != null) {
                if (!eventPath.endsWith("/")) {
                    eventPath += "/";
                }

                // The dirname parameter is left out when the event path is empty or equals the
                // configured movie directory. Both sides are compared with a trailing slash, so
                // "/hdd/movie" and "/hdd/movie/" count as the same directory.
                if (movieDir.equals(eventPath) || eventPath.length() == 0) {
                    dirname = "";
                }
            } else {
                dirname = "";
            }

            String service_ref = selectedEvent.getServiceRef();
            // With no service reference on the event, the service name is used to look one up. The
            // request is only sent with a non-empty reference; otherwise the method fails before
            // anything goes to the receiver.
            if (service_ref == null || service_ref.length() == 0) {
                final EpgManager epg = EpgManager.getInstance(context);
                service_ref = epg.findServiceNameByRef(selectedEvent.getServiceName());
                if (service_ref == null || service_ref.length() == 0) {
                    this.resultMessage = "Selected service is empty";
                    return false;
                }
            }
            String add_timer = "/web/timeradd?sRef=" + urlEncode(service_ref);
            if (oldEvent != null) {
                add_timer = "/web/timerchange?sRef=" + urlEncode(service_ref);
            }

            boolean vpsCheckTimers = PreferenceProfiles.getInstance().getBoolean2("check_timer_vps", false);
            add_timer +=
                    "&begin=" + selectedEvent.getStartSeconds()
                            + "&end=" + selectedEvent.getEndSeconds()
                            + "&name=" + urlEncode(selectedEvent.getName())
                            + "&description=" + urlEncode(decscription) + dirname
                            + "&tags=" + urlEncode(selectedEvent.getSubtitle()) + "&disabled=" + enabled + "&justplay="
                            + selectedEvent.getLiveFlag() + "&afterevent="
                            + selectedEvent.getRecordType() + "&repeated=" + selectedEvent.getSequenceNumber()
                            + "&always_zap=" + selectedEvent.ownerId;
            // A change request carries the old timer's service, begin and end so the receiver can
            // find the timer to replace. The old timer's flags are sent as eit. A new timer always
            // sends eit=0.
            if (oldEvent != null) {
                add_timer +=
                        "&eit=" + oldEvent.flags + "&channelOld=" + urlEncode(oldEvent.getServiceRef())
                                + "&beginOld=" + oldEvent.getStartSeconds() + "&endOld=" + oldEvent.getEndSeconds()
                                + "&deleteOldOnSave=1";
            } else {
                add_timer += "&eit=0";
            }

            List<?> result = null;
            boolean success = false;
            // The handleVpsTimer result works as a tri-state: 0 means stop with failure, 1 means
            // done with success, and -1 means go on with the normal request below.
            if (vpsCheckTimers) {
                int res = this.handleVpsTimer(selectedEvent, oldEvent, changeEventIdWasTried, service_ref, context);
                if (res == 0) {
                    return false;
                }
                if (res == 1) {
                    return true;
                }
            }
            // The OpenWebif variant shares the same query and only swaps the /web/timer path
            // prefix for /api/timer. Its reply is JSON rather than e2simplexmlresult XML, so the
            // parser is switched to match.
            if (vpsCheckTimers && PreferenceProfiles.getInstance().getBoolean2("vps_openwebif", false)
                    && this.usesApiEditor()) {
                add_timer = add_timer.replace("/web/timer", "/api/timer");
                // locked maps to vpsplugin_overwrite and isCopied() maps to vpsplugin_enabled.
                if (selectedEvent.locked) {
                    if (selectedEvent.isCopied()) {
                        add_timer += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1";
                    } else {
                        add_timer += "&vpsplugin_enabled=0&vpsplugin_time=-1&vpsplugin_overwrite=1";
                    }
                } else {
                    if (selectedEvent.isCopied()) {
                        add_timer += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0";
                    } else {
                        add_timer += "&vpsplugin_enabled=0&vpsplugin_time=-1&vpsplugin_overwrite=0";
                    }
                }
                result = this.fetchEntries(add_timer, new MessageJsonParser());
            } else {
                result = this.fetchEntries(add_timer, new SimpleXmlParser("e2simplexmlresult"));
            }
            // Anything other than exactly one parsed result, including a null list from a failed
            // fetch, is reported as "OFFLINE".
            if (result != null && result.size() == 1) {
                this.resultMessage = ((ApiResult) result.get(0)).message;
                if (oldEvent != null) {
                    EpgManager.logDebug(
                            "Change Timer: " + selectedEvent.getName() + " -> " + this.resultMessage);
                } else {
                    EpgManager.logDebug(
                            "Add Timer: " + selectedEvent.getName() + " -> " + this.resultMessage);
                }
                success = ((ApiResult) result.get(0)).success;
            } else {
                this.resultMessage = "OFFLINE";
            }

            if (!success && !repeat) {
                EpgManager.logDebug("Timer failed, trying workaround");
                success = this.sendTimer(selectedEvent, context, oldEvent, changeEventIdWasTried, true);
                if (success) {
                    EpgManager.logDebug("Workaround successful");
                }
            }

            return success;
        }
        this.resultMessage = "Selected event is null";
        return false;
    }

    /**
     * Returns 0 for failure, 1 when the timer was fully handled here, and -1 when the caller
     * should send its normal timer request.
     */
    private int handleVpsTimer(final EpgEvent selectedEvent, final EpgEvent oldEvent, boolean changeEventIdWasTried,
            final String service_ref, final Context context) {
        if (oldEvent != null) {
            if (!changeEventIdWasTried) {
                // Flipping the VPS flags of an existing timer cannot be done with a change
                // request, so the caller must delete the timer and recreate it.
                // changeEventIdWasTried skips this check for the follow-up change made below; that
                // change always passes the timer read back from the receiver as oldEvent.
                if (oldEvent.isCopied() != selectedEvent.isCopied() || oldEvent.locked != selectedEvent.locked) {
                    EpgManager.logDebug("VPS Timer needs to be deleted and recreated");
                    return 0;
                }
            }
        } else {
            // Try addTimer by event id for VPS plugin timers if it is copied (addByEventId)
            if (selectedEvent.isCopied()) {
                final List<EpgEvent> eventList = this.getEventList(selectedEvent.toService(), false, false);
                final String eventId = findEventId(selectedEvent, eventList);
                // A VPS timer is added by event ID. If no event in the service's list can be
                // matched, this fails with the message "VPS" instead of falling back to a plain
                // timer.
                if (eventId == null) {
                    this.resultMessage = "VPS";
                    return 0;
                }

                selectedEvent.eventId = eventId;
                // The event ID is also stored in flags because a later change request sends flags
                // as its eit parameter.
                selectedEvent.flags = eventId;
                List<?> result = null;
                if (PreferenceProfiles.getInstance().getBoolean2("vps_openwebif", false) && this.usesApiEditor()) {
                    String eitCommand = "/api/timeraddbyeventid?sRef=" + urlEncode(service_ref) + "&eventid="
                            + eventId + "&eit=" + eventId;
                    if (selectedEvent.locked) {
                        eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1";
                    } else {
                        eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0";
                    }
                    result = this.fetchEntries(eitCommand, new MessageJsonParser());
                } else {
                    String eitCommand = "/vpsplugin/web/timeraddbyeventid?sRef=" + urlEncode(service_ref)
                            + "&eventid=" + eventId + "&eit=" + eventId;
                    if (selectedEvent.locked) {
                        eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1";
                    } else {
                        eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0";
                    }
                    result = this.fetchEntries(eitCommand, new SimpleXmlParser("e2simplexmlresult"));
                }
                if (result != null && result.size() == 1) {
                    if (((ApiResult) result.get(0)).success) {
                        this.resultMessage = ((ApiResult) result.get(0)).message;

                        EpgManager.logDebug(
                                "Add Timer By Event ID for VPS: " + selectedEvent.getName() + " -> " + this.resultMessage);

                        // Read the added timer back by its EIT
                        final TimerEntry te = findEpgEvent(eventId, this.getTimers(false, false));
                        if (te != null) {
                            // Change the timer with the descriptions read back
                            selectedEvent.setName(te.shortDescription);
                            selectedEvent.setShortText(te.extendedDescription);
                            if (!this.sendTimer(selectedEvent, context, te.toEvent(), true, false)) {
                                EpgManager.logDebug("VPS Timer change failed. Ignoring it");
                            }
                        } else {
                            // Ignore it if timer data could not be read again
                            EpgManager.logDebug("VPS Timer EIT not found. Ignoring it");
                        }
                        // A timer added by event ID counts as success even when the read-back or
                        // the follow-up change fails.
                        return 1;
                    }
                    this.resultMessage = "VPS " + ((ApiResult) result.get(0)).message;
                    EpgManager.logDebug(((ApiResult) result.get(0)).message);
                    return 0;
                }
                this.resultMessage = "VPS";
                return 0;
            }
        }
        return -1;
    }

    private static TimerEntry findEpgEvent(final String eventId, final List<TimerEntry> eventList) {
        if (eventList != null) {
            for (final TimerEntry e : eventList) {
                if (eventId.equals(e.eventId)) {
                    return e;
                }
            }
        }
        EpgManager.logDebug("EIT " + eventId + " not found");
        return null;
    }

    /**
     * Returns null for a null event, a null list or an empty list.
     */
    private static String findEventId(final EpgEvent selectedEvent, final List<EpgEvent> eventList) {
        if (selectedEvent != null && eventList != null && eventList.size() > 0) {
            // 1. Match by the formatted time
            for (final EpgEvent e : eventList) {
                if (e.startTime != null && selectedEvent.lastModified != null) {
                    // The first pass compares the event's lastModified against each EPG event's
                    // start time, both put through the same time format. Two times count as equal
                    // when their formatted strings match, so the match is only as fine as that
                    // format.
                    if (EpgDatabase.getEndTimeFormat().formatTime(selectedEvent.lastModified.getTime())
                            .equals(EpgDatabase.getEndTimeFormat().formatTime(e.startTime.getTime()))) {
                        EpgManager.logDebug("EIT found: " + e.eventId + " EIT name: " + e.getName());
                        return e.eventId;
                    }
                }
            }

            // 2. Fall back to an event within the selected event's time range
            for (final EpgEvent e : eventList) {
                if (e.startTime != null && e.endTime != null && selectedEvent.startTime != null && selectedEvent.endTime != null) {
                    // The second pass returns the first EPG event that lies wholly inside the
                    // selected event's start and end. List order decides the result when several
                    // events fit.
                    if (selectedEvent.startTime.getTime() <= e.startTime.getTime()
                            && selectedEvent.endTime.getTime() >= e.endTime.getTime()) {
                        EpgManager.logDebug("EIT found (fallback): " + e.eventId + " EIT name: " + e.getName());
                        return e.eventId;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Moves every non-directory file in the recording's folder whose name starts with the
     * recording's base name, so that files belonging to it are moved along with it. The move is
     * done as an FTP RNFR/RNTO pair per file, and it stops at the first failed rename, leaving the
     * files already moved at the destination. Returns false when no file matched.
     */
    public final boolean moveFiles(final String path, final String destination) {
        this.resultMessage = "";

        // Collect the files that share the same start name
        final ArrayList<String> ftpFiles = new ArrayList<String>();
        String ftpDir = path;
        ftpDir = ftpDir.substring(0, ftpDir.lastIndexOf("/") + 1);
        String ftpFile = path;
        ftpFile = ftpFile.substring(ftpFile.lastIndexOf("/") + 1);
        // This replaces the extension, counted from the last dot, with a bare "."; for example
        // "/hdd/movie/show.ts" gives the prefix "show.". If the path has no dot, lastIndexOf
        // returns -1 and substring throws.
        ftpFile = ftpFile.replace(path.substring(path.lastIndexOf(".")), ".");
        String fixedDestination = destination;
        if (!fixedDestination.endsWith("/")) {
            fixedDestination += "/";
        }

        final org.a.a.b.a.c client = this.openFtp();
        if (client != null) {
            try {
                if (isSuccessCode(client.c(ftpDir))) {
                    final org.a.a.b.a.g[] files = client.f(null);
                    for (final org.a.a.b.a.g file : files) {
                        if (!file.a()) {
                            // Both names are stripped down to letters, digits, dot, space,
                            // brackets and parentheses before comparing. This lets names whose
                            // other characters are reported differently by the server still match.
                            if (sanitizeFileName(file.g).startsWith(sanitizeFileName(ftpFile))) {
                                ftpFiles.add(file.g);
                            }
                        }
                    }
                    for (final String file : ftpFiles) {
                        ftpFile = ftpDir + file;
                        final String targetFile = fixedDestination + file;
                        EpgManager.logDebug("Moving file: " + ftpFile + " -> " + targetFile);
                        if (!org.a.a.b.a.m
                                .c(client.a(org.a.a.b.a.e.RNFR, ftpFile))) {
                            EpgManager.logDebug("Rename failed");
                            return false;
                        }
                        if (!org.a.a.b.a.m
                                .b(client.a(org.a.a.b.a.e.RNTO, targetFile))) {
                            EpgManager.logDebug("Rename failed");
                            return false;
                        }
                    }

                    return ftpFiles.size() > 0;
                }
            } catch (final IOException e) {
                return false;
            }
        }

        return false;
    }

    private static String sanitizeFileName(final String filename) {
        if (filename == null) {
            return "";
        }
        return filename.replaceAll("[^A-Za-z0-9._ ()\\[\\]]", "");
    }

    public final boolean sendRemoteCommand(final Context context, final Range key, final boolean longpress,
            final String virtualKeyboard_entry) {
        List<?> result = null;

        // Text entry emulates multi-tap on a phone keypad: the key is pressed offset+1 times to
        // reach the character. For example, "c" in "abc2ABC" sits at offset 2, so key 3 is sent
        // three times.
        if (virtualKeyboard_entry != null) {
            // Convert entered characters in rc commands
            final List<String> rcCommands = new ArrayList<String>();
            final Map<String, String> keyMap = new HashMap<String, String>();

            if (PreferenceProfiles.getInstance().getString2("language_id", "de").equals("de")) {
                keyMap.put("2", " 1.:;/-_^#§%");
                keyMap.put("3", "abcä2ABCÄ");
                keyMap.put("4", "def3DEF");
                keyMap.put("5", "ghi4GHI");
                keyMap.put("6", "jkl5JKL");
                keyMap.put("7", "mnoö6MNOÖ");
                keyMap.put("8", "pqrsß7PQRSß");
                keyMap.put("9", "tuvü8TUVÜ");
                keyMap.put("10", "wxyz9WXYZ");
                keyMap.put("11", "0,?!&@=*'+\"()$~<>");
            } else {
                keyMap.put("2", " 1.:;/-_^#§%");
                keyMap.put("3", "abc2ABC");
                keyMap.put("4", "def3DEF");
                keyMap.put("5", "ghi4GHI");
                keyMap.put("6", "jkl5JKL");
                keyMap.put("7", "mno6MNO");
                keyMap.put("8", "pqrsß7PQRSß");
                keyMap.put("9", "tuv8TUV");
                keyMap.put("10", "wxyz9WXYZ");
                keyMap.put("11", "0,?!&@=*'+\"()$~<>");
            }

            String search = null;
            int offset = 0;
            // If a character appears under several keys, the last one seen during iteration wins,
            // and HashMap iteration order is not defined. If no key holds the character, search
            // stays null and a single null command is queued.
            for (final Map.Entry<String, String> entry : keyMap.entrySet()) {
                if (entry.getValue().contains(virtualKeyboard_entry)) {
                    search = entry.getKey();
                    offset = entry.getValue().indexOf(virtualKeyboard_entry);
                }
            }
            for (int i = 0; i < offset + 1; i++) {
                rcCommands.add(search);
            }

            if (rcCommands.size() > 0) {
                // Repeating the same key straight away would keep cycling through that key's
                // letters. Waiting first lets the receiver accept the previous character before
                // the next one starts.
                if (this.credentials != null && rcCommands.get(0).equals(this.credentials)) {
                    // Pause before pressing the previous key again
                    try {
                        Thread.sleep(1000);
                    } catch (final InterruptedException e) {
                        // Ignore
                    }
                }
                for (final String command : rcCommands) {
                    String tmp = "/web/remotecontrol?command=" + command;
                    this.fetchEntries(tmp, new RemoteControlParser("e2remotecontrol"));
                    this.credentials = command;
                }
            }
        } else {
            String command = key.value;

            // Exit key: 102 or 174, depending on settings and device model
            if (command != null && (command.equals("174") || command.equals("102"))) {
                // The remote_exit_102 setting decides the exit key code: "2" always sends 174, "1"
                // sends 102, and any other value sends 102 only for models starting with "spark"
                // and 174 otherwise.
                if (!PreferenceProfiles.getInstance().getString2("remote_exit_102", "").equals("2")) {
                    if (PreferenceProfiles.getInstance().getString2("remote_exit_102", "").equals("1")
                            || PreferenceProfiles.getInstance(context).getString2("devicemodel", "").toLowerCase()
                                    .startsWith("spark")) {
                        command = "102";
                    } else {
                        command = "174";
                    }
                } else {
                    command = "174";
                }
            } else if (command != null && (command.equals("164") || command.equals("207"))) {
                // The remote_playpause_164 setting decides the play/pause key code: "2" always
                // sends 207, "1" always sends 164, and any other value looks the model up in the
                // hosts list.
                if (!PreferenceProfiles.getInstance().getString2("remote_playpause_164", "").equals("2")) {
                    if (!PreferenceProfiles.getInstance().getString2("remote_playpause_164", "").equals("1")) {
                        // Device models that use 164 for play/pause
                        if (this.hosts == null) {
                            this.hosts = new ArrayList<String>();
                            hosts.add("xp1000");
                            hosts.add("dm8000");
                            hosts.add("dm7080");
                            hosts.add("dm7020hd");
                            hosts.add("dm7020hdv2");
                            hosts.add("dm800sev2");
                            hosts.add("dm500hdv2");
                            hosts.add("dm820");
                            hosts.add("et7000mini");
                            hosts.add("et7x00");
                            hosts.add("et7000");
                            hosts.add("et7500");
                            hosts.add("et8x00");
                            hosts.add("et8000");
                            hosts.add("et8500");
                            hosts.add("et8500s");
                            hosts.add("et1x000");
                            hosts.add("et10000");
                            hosts.add("gbquadplus");
                            hosts.add("hd1100");
                            hosts.add("hd1200");
                            hosts.add("hd1265");
                            hosts.add("hd51");
                            hosts.add("hd500c");
                            hosts.add("hd2400");
                            hosts.add("wetekplay");
                            hosts.add("vg2000");
                        }

                        String devicemodel = PreferenceProfiles.getInstance(context).getString2("devicemodel", "").toLowerCase();
                        if (hosts.contains(devicemodel)) {
                            command = "164";
                        } else {
                            command = "207";
                        }
                    } else {
                        command = "164";
                    }
                } else {
                    command = "207";
                }
            }

            String tmp = "/web/remotecontrol?command=" + command;

            if (longpress) {
                tmp += "&type=long";
            }

            result = this.fetchEntries(tmp, new RemoteControlParser("e2remotecontrol"));
            if (result != null && result.size() == 1) {
                this.resultMessage = ((ApiResult) result.get(0)).message;

                EpgManager.logDebug("RC command: " + key.key + " -> " + this.resultMessage);

                return ((ApiResult) result.get(0)).success;
            }
        }
        return false;
    }

    public final boolean createDirectory(final String path, final String folder) {
        final org.a.a.b.a.c client = this.openFtp();
        if (client != null) {
            try {
                if (isSuccessCode(client.c(path))) {
                    final String ftpDir = path + folder;
                    return org.a.a.b.a.m.b(client.a(
                            org.a.a.b.a.e.MKD, ftpDir));
                }
            } catch (final IOException e) {
                // Ignore
            }
        }

        return false;
    }

    public final boolean playService(final String service) {
        List<?> result = null;

        // Play service on E2 device
        String playUrl = "web/zap?sRef=" + urlEncode(service);

        result = this.fetchEntries(playUrl, new SimpleXmlParser("e2simplexmlresult"));
        if (result != null && result.size() == 1) {
            this.resultMessage = ((ApiResult) result.get(0)).message;

            EpgManager.logDebug("Play started " + this.resultMessage);

            return ((ApiResult) result.get(0)).success;
        } else {
            this.setError(unreachableError);
        }

        return false;
    }

    public final boolean startStream(final Activity activityContext, final String service, final String transcodePort,
            final boolean withTranscoding, final String extension, final EpgEvent eventLocalMpegName) {
        final Intent mpegIntent = new Intent(Intent.ACTION_VIEW);

        if (eventLocalMpegName != null) {
            eventLocalMpegName.prepareForPlayback();
        }

        // Start stream for video
        final String credentialsPrefix = getCredentialsPrefix(activityContext, withTranscoding);
        // The credentials prefix is built into the URL. The URL is then logged with that prefix
        // replaced by nothing, so the user name and password do not show up in the log.
        String url = this.buildStreamUrl(credentialsPrefix, service, transcodePort, withTranscoding,
                EpgManager.getInstance(activityContext).isVariantTwo());

        // Apply the transcoding parameters
        if (withTranscoding && PreferenceProfiles.getInstance().getBoolean2("transcoding_enabled", false)) {
            this.applyTranscodingParams();
        }

        // Continue stream at the saved progress
        if (eventLocalMpegName != null && eventLocalMpegName.priorityValue != 0) {
            url += "&progress=" + eventLocalMpegName.priorityValue;
        }

        // Log the URL without the user name and password
        EpgManager.logDebug("Stream URL: " + url.replace(credentialsPrefix, ""));

        // Start in external player
        mpegIntent.setDataAndType(Uri.parse(url), "video/*");

        // Start in VLC
        if (EpgManager.getInstance(activityContext).isVariantThree()) {
            return this.startVlc(mpegIntent, activityContext, extension);
        } else if (EpgManager.getInstance(activityContext).isVariantTwo()) {
            // Open the stream URL directly
            activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else {
            String serviceName = "";
            if (eventLocalMpegName != null) {
                serviceName = eventLocalMpegName.getServiceName();
            }

            return this.launchStream(mpegIntent, activityContext, extension, url, service, transcodePort, eventLocalMpegName, withTranscoding,
                    null, serviceName, false);
        }
    }

    public final void applyTranscodingParams() {
        if (PreferenceProfiles.getInstance().getBoolean2("transcoding_params_enabled", false)) {
            String framerate = PreferenceProfiles.getInstance().getString2("transcoding_framerate", "29970");
            String bitrate = PreferenceProfiles.getInstance().getString2("transcoding_bitrate", "500000");
            int transcoding_type = PreferenceProfiles.getInstance().getInt2("transcoding_type", 0);

            // Set transcoding params (e.g. 720p)
            if (transcoding_type == 0) {
                String resolution = PreferenceProfiles.getInstance().getString2("transcoding_resolution", "1280x720");
                if ("1280x720".equals(resolution)) {
                    resolution = "720p";
                } else if ("768x576".equals(resolution)) {
                    resolution = "576p";
                } else if ("640x480".equals(resolution)) {
                    resolution = "480p";
                }
                // Set parameter
                String url =
                        "transcoding?bitrate=" + bitrate + "&framerate=" + framerate
                                + "&resolution=" + resolution;
                // The first request sets all three values, using the short preset name when the
                // resolution matches a known size. The second request sends bitrate and framerate
                // again without the resolution, so they are set a second time.
                fetchInternal(url);
                // Set bitrate and framerate again without the resolution
                url = "transcoding?bitrate=" + bitrate + "&framerate=" + framerate;
                fetchInternal(url);
            }
        }
    }

    /**
     * Returns "user:password@" with both parts URL-encoded, or "" when authentication is off or
     * isVariantTwo() is true. The transcode and stream settings each fall back to the internal
     * login settings, whose user name defaults to "root".
     */
    public static String getCredentialsPrefix(final Activity activityContext, boolean withTranscoding) {
        String credentialsPrefix = "";

        if (withTranscoding && PreferenceProfiles.getInstance().getBoolean2("transcoding_enabled", false)) {
            if (PreferenceProfiles.getInstance(activityContext).getBoolean2("check_useauthentication_transcode",
                    PreferenceProfiles.getInstance(activityContext).getBoolean2("check_useauthentication_internal", false))) {
                if (!EpgManager.getInstance(activityContext).isVariantTwo()) {
                    String user = PreferenceProfiles.getInstance(activityContext).getString2("edittext_user_transcode",
                            PreferenceProfiles.getInstance(activityContext).getString2("edittext_user_internal", "root"));
                    String password = PreferenceProfiles.getInstance(activityContext).getString2("edittext_password_transcode",
                            PreferenceProfiles.getInstance(activityContext).getString2("edittext_password_internal", ""));
                    credentialsPrefix = urlEncode(user) + ":" + urlEncode(password) + "@";
                }
            }
        } else {
            if (PreferenceProfiles.getInstance(activityContext).getBoolean2("check_useauthentication_stream",
                    PreferenceProfiles.getInstance(activityContext).getBoolean2("check_useauthentication_internal", false))) {
                if (!EpgManager.getInstance(activityContext).isVariantTwo()) {
                    String user = PreferenceProfiles.getInstance(activityContext).getString2("edittext_user_stream",
                            PreferenceProfiles.getInstance(activityContext).getString2("edittext_user_internal", "root"));
                    String password = PreferenceProfiles.getInstance(activityContext).getString2("edittext_password_stream",
                            PreferenceProfiles.getInstance(activityContext).getString2("edittext_password_internal", ""));
                    credentialsPrefix = urlEncode(user) + ":" + urlEncode(password) + "@";
                }
            }
        }
        return credentialsPrefix;
    }
}
