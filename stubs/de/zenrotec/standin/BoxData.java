package de.zenrotec.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the DVB-C box stand-in (BoxStandIn): its channels and their daily programmes, read from
 * the data file (stubs/box/channels.txt, its form is described at its top). A programme given as
 * times of day repeats every day in the machine's local time, so there is a "now" and a "next"
 * whenever the box is asked.
 */
public final class BoxData {

    public static final class Channel {
        public final String list, serviceId, name, query;
        /** time of day (HH:MM), title, short text, long text; in the order of the day */
        public final List<String[]> schedule = new ArrayList<String[]>();
        final List<Integer> minutes = new ArrayList<Integer>();

        Channel(String list, String serviceId, String name, String query) {
            this.list = list;
            this.serviceId = serviceId;
            this.name = name;
            this.query = query;
        }
    }

    public static final class Event {
        public final int id;
        public final long start, end;
        public final String title, shortText, longText;

        Event(int id, long start, long end, String title, String shortText, String longText) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.title = title;
            this.shortText = shortText;
            this.longText = longText;
        }
    }

    final List<Channel> channels = new ArrayList<Channel>();

    public static BoxData read(File file) throws IOException {
        BoxData data = new BoxData();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), LoopbackServer.UTF8));
        try {
            String line;
            int number = 0;
            Channel channel = null;
            while ((line = r.readLine()) != null) {
                number++;
                if (line.trim().length() == 0 || line.trim().startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++)
                    f[i] = f[i].trim();
                if (f[0].equals("channel") && f.length == 5) {
                    if (!f[1].equals("hd") && !f[1].equals("sd") && !f[1].equals("radio"))
                        throw new IOException(file + ":" + number + ": list must be hd, sd or radio");
                    channel = new Channel(f[1], f[2], f[3], f[4]);
                    data.channels.add(channel);
                } else if (channel != null && f.length == 4 && f[0].matches("\\d{1,2}:\\d{2}")) {
                    String[] hm = f[0].split(":");
                    int minute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
                    if (minute >= 24 * 60 || (!channel.minutes.isEmpty() && minute <= channel.minutes.get(channel.minutes.size() - 1)))
                        throw new IOException(file + ":" + number + ": times must rise within the day");
                    channel.minutes.add(minute);
                    channel.schedule.add(new String[] { f[0], f[1], f[2], f[3] });
                } else {
                    throw new IOException(file + ":" + number + ": not a channel or programme line: " + line);
                }
            }
        } finally {
            r.close();
        }
        return data;
    }

    public List<Channel> list(String list) {
        List<Channel> result = new ArrayList<Channel>();
        for (Channel c : channels)
            if (c.list.equals(list))
                result.add(c);
        return result;
    }

    /** The channel whose rtsp query this is, null if none. */
    Channel byQuery(String query) {
        for (Channel c : channels)
            if (c.query.equals(query))
                return c;
        return null;
    }

    /** The channel of this name, null if none. */
    public Channel byName(String name) {
        for (Channel c : channels)
            if (c.name.equals(name))
                return c;
        return null;
    }

    /**
     * The channel's events that have not ended at now and start before now + horizon, in order;
     * the first is the one running at now.
     */
    static List<Event> programme(Channel c, long now, long horizon) {
        List<Event> events = new ArrayList<Event>();
        for (Event e : events(c, now))
            if (e.end > now && e.start < now + horizon)
                events.add(e);
        return events;
    }

    /** The channel's events of the day before now's, now's day and the day after (local time), in order. */
    public static List<Event> events(Channel c, long now) {
        List<Event> events = new ArrayList<Event>();
        int n = c.minutes.size();
        if (n == 0)
            return events;
        for (int day = -1; day <= 1; day++) {
            long midnight = midnight(now, day);
            long nextMidnight = midnight(now, day + 1);
            long epochDay = (midnight + Calendar.getInstance().getTimeZone().getOffset(midnight)) / 86400000L;
            for (int i = 0; i < n; i++) {
                long start = at(midnight, c.minutes.get(i));
                long end = i + 1 < n ? at(midnight, c.minutes.get(i + 1)) : at(nextMidnight, c.minutes.get(0));
                // DVB event ids are 16 bit; each day's events have their own
                int id = (int) ((epochDay * n + i) % 65535) + 1;
                String[] p = c.schedule.get(i);
                events.add(new Event(id, start, end, p[1], p[2], p[3]));
            }
        }
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return a.start < b.start ? -1 : a.start == b.start ? 0 : 1;
            }
        });
        return events;
    }

    private static long midnight(long now, int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        return cal.getTimeInMillis();
    }

    private static long at(long midnight, int minuteOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(midnight);
        cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        cal.set(Calendar.MINUTE, minuteOfDay % 60);
        return cal.getTimeInMillis();
    }
}
