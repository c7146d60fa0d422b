/*
 * Turns epoch milliseconds into Julian days and uses a SwissEph engine to find when bodies reach
 * given longitudes or separations, and when they rise, set or transit for an observer. toJd writes
 * the shared calendar, reads its fields and adds getDeltaT; toMillis asks the engine's date
 * converter for a UTC date and writes it back through the same calendar. Engine work locks on
 * SwissEph.class, and most loops return 0 or null once the current thread is interrupted. The
 * bounds array and several series lists are instance state that one call fills and a later call
 * reads, e.g. scanSunRises before houseIntervals, or houseArcs with useSeries true. init, run by
 * the constructor, creates the calendar, engine, buffer and houseCusps table that every other
 * method needs.
 */
package ru.ps.calc;

import swisseph.DblObj;
import swisseph.SDate;
import swisseph.SweDate;
import swisseph.SwissEph;
import swisseph.SwissephException;
import swisseph.TCPlanet;
import swisseph.TCPlanetPlanet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Every instance builds its own SwissEph in init, but all instances serialize engine work on the
 * single SwissEph.class monitor, so a long scan in one instance holds up calls from every other
 * instance.
 */
public class Renderer {

    /**
     * Static, so shared by all instances: backwardEvent sets it true on entry and false just
     * before its normal return.
     */
    private static boolean computing;

    /**
     * Read only by init while engine is still null: a non-null path selects the SwissEph(String)
     * constructor, null the no-argument one. init runs from the constructor, so changing this
     * field afterwards does not affect the engine already built.
     */
    public String ephemerisPath = "f:\\work\\ephe\\";

    // ---- state --------------------------------------------------------------
    private Calendar calendar = null;
    /**
     * Passed as the last argument of every swe_ call and created by init when null; all calls on
     * this instance write into the same buffer.
     */
    protected StringBuffer buffer = null;
    /**
     * init builds the first calendar in this zone, and settingsToMillis sets it again on every
     * toMillis call.
     */
    private String timeZoneId = "GMT+00:00";
    /**
     * Built by init; every swe_ and getTransitET call in this class goes through it, normally
     * while holding SwissEph.class.
     */
    public SwissEph engine = null;

    // ---- result caches ------------------------------------------------------
    private ArrayList<Double> series01 = new ArrayList<Double>();
    /**
     * The eight seriesXY lists are the buckets of computeSeries: X is the body number (0 or 1) and
     * Y the event code (1, 2, 4 or 8). scanSunRises and scanSunSets refill series01 and series02
     * as well. Each call clears its bucket, refills it and hands the same list back, so a caller
     * that keeps it sees it change on the next call for that pair, and houseIntervals, houseArcs
     * and timestampSpan read series01 and series02 straight after a scan.
     */
    private ArrayList<Double> series02 = new ArrayList<Double>();
    private ArrayList<Double> series11 = new ArrayList<Double>();
    private ArrayList<Double> series12 = new ArrayList<Double>();
    private ArrayList<Double> series04 = new ArrayList<Double>();
    private ArrayList<Double> series08 = new ArrayList<Double>();
    private ArrayList<Double> series14 = new ArrayList<Double>();
    private ArrayList<Double> series18 = new ArrayList<Double>();
    private ArrayList<Double> extra1 = new ArrayList<Double>();
    private ArrayList<Double> extra2 = new ArrayList<Double>();
    /**
     * toLongList clears and refills this one list on every call and returns it, so the list handed
     * to a CalcResult is overwritten by the next conversion unless its receiver copies it.
     */
    private ArrayList<Long> longs = new ArrayList<Long>();

    // ---- ephemeris flags ----------------------------------------------------
    private double[] bounds = {0, 0};

    private int baseFlags = 2;
    /**
     * flags goes to swe_calc, swe_rise_trans and the eclipse searches; flagsExtended adds bit
     * 0x20000 and is what the transit searches use by default. setTropical recomputes both, so
     * these initial values are replaced in the constructor.
     */
    protected int flags = baseFlags;
    protected int flagsExtended = baseFlags | 0x20000;
    /**
     * Output array shared by every swe_calc call; rawLongitude and longitudeJd read index 0
     * straight after their call, while the lock is still held.
     */
    protected double[] results = new double[6];
    /**
     * 29 ascending boundaries from 0 to 360 degrees, filled once by initHouses, giving 28 segments
     * that signIndex, signChanges and nearestHouseBoundary search.
     */
    public double[] houseCusps = new double[29];

    /**
     * 31 angles from 0 to 360 in 12-degree steps; forwardEvent uses entries 1 to 30 as targets,
     * one search per entry.
     */
    private int[] elongationAngles = {
            0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180,
            192, 204, 216, 228, 240, 252, 264, 276, 288, 300, 312, 324, 336, 348, 360
    };
    /**
     * Five fractions of a full circle; quarterIndex pairs neighbours, so entry 4 only serves as
     * the upper end of the last quarter.
     */
    public double[] quarters = {0, 0.25, 0.5, 0.75, 1};
    /**
     * Set by initHouses so that init fills houseCusps only once.
     */
    private boolean housesReady = false;
    private boolean tropical = true;
    private double spare1 = 0;
    private double spare2 = 0;
    /**
     * Read by scanSunRises, computeSeries and scanSunSets: 1, 2 and 3 add bit 0x400, 0x800 or
     * 0x1000 to the rise/set event code; any other value adds nothing.
     */
    private int ayanamsaMode = 0;

    /**
     * Built once when the class loads: two -1 entries, then the load time minus and plus
     * 43,200,000 ms (12 hours). timestampSpan returns this array itself, so a caller writing into
     * the returned array changes it for later callers.
     */
    private static long[] fallback = {-1L, -1L, System.currentTimeMillis() - 43200000L, System.currentTimeMillis() + 43200000L};

    // ---- timing constants & conversions ------------------------------------
    private double searchWindow = 2.0;
    private double yearDays = 365;
    /**
     * Sets the 31-day sign search in allEvents and, doubled, the ±62-day window of
     * bodyLongitudeJd.
     */
    private double monthDays = 31;
    /**
     * 1/12 day, two hours: the gap added after each hit before the next search in forwardEvent,
     * signChanges and quarterChanges, and the offset of the extra entries in sortedEvents.
     */
    private double stepDays = 0.08333333333333333;
    private double twoSeconds = 2.3148148148148147e-05;
    /**
     * 1/720 day, two minutes: two hits closer than this end a rise/set scan, which happens when
     * the engine returns the same moment twice.
     */
    private double tolerance = 0.0013888888888888887;

    private long dayMillis = 86400000L;
    /**
     * 1,440,000 ms is 24 minutes, the width of every tick interval houseIntervals adds after its
     * first entry.
     */
    private long tickMillis = 1440000L;
    private long shortTickMillis = tickMillis / 5;

    /**
     * Used only by toMillis to turn a Julian day back into a UTC calendar date.
     */
    private SweDate converter = new SweDate();

    // ---- local time & search modes -----------------------------------------
    private int centerMode = 0;

    /**
     * apparentMode 0 adds bit 0x200 (part of 513 and 514) to rise and set event codes; centerMode
     * 0 adds 0x100 and any other value 0x2000.
     */
    private int apparentMode = 0;

    /**
     * Value 1 makes houseArcs replace rise and set moments by the fixed clock times below, through
     * dayBoundary.
     */
    private int localTimeMode = 0;

    /**
     * With these defaults dayBoundary moves a day start to 06:00 and a day end to 18:00 local time
     * in defaultZone, keeping the calendar date.
     */
    private int startHour = 6;
    private int startMinute = 0;
    private int endHour = 18;
    private int endMinute = 0;

    /**
     * Captured when the object is built; dayBoundary sets clock times in this zone. houseArcs has
     * a local of the same name that holds the calendar's zone instead.
     */
    private TimeZone defaultZone = TimeZone.getDefault();

    private double tattvaLength = 0.016666666666666666;

    /**
     * forwardEvent and backwardEvent report start ms, current ms and end ms of the searched span
     * and finish with current equal to end; allEvents reports (0, 0, 1) and then (0, steps done,
     * 80). Calls come on the calculating thread, in forwardEvent and allEvents while
     * SwissEph.class is held.
     */
    public interface PhaseListener {
        void onProgress(long phase, long current, long end);
    }

    // ==== расчет положения тела =================================================================
    public Renderer(boolean tropical) {
        // setTropical only sets the flag fields, so it can run before init; init must follow
        // before any conversion because toJd and toMillis use the calendar it creates.
        setTropical(tropical);
        init();
    }

    /**
     * false adds bit 0x10000 to both flag sets; true resets them to the base values. It can be
     * called at any time and later searches pick up the new flags.
     */
    public void setTropical(boolean mode) {
        this.tropical = mode;
        if (this.tropical) {
            flags = baseFlags;
            flagsExtended = baseFlags | 0x20000;
        } else {
            flags = baseFlags | 0x10000;
            flagsExtended = baseFlags | 0x20000 | 0x10000;
        }
    }

    /**
     * Only stored; the transit and longitude searches ignore it, and only the three rise/set event
     * builders read it.
     */
    public void setAyanamsaMode(int mode) {
        this.ayanamsaMode = mode;
    }

    /**
     * Despite the name the result is a Julian day, not an angle: the moment body 1 reaches
     * longitude offset, searched from ms with the default flagsExtended.
     */
    public double bodyLongitude(long ms, double offset, boolean direction) {
        return bodyLongitude(ms, offset, flagsExtended, direction);
    }

    public double bodyLongitude(long ms, double offset, int flags, boolean direction) {
        double jd = toJd(ms);
        return bodyLongitudeJd(jd, offset, flags, direction);
    }

    /**
     * The search window is ±62 days (monthDays × 2) around jd.
     */
    public double bodyLongitudeJd(double jd, double offset, int flags, boolean direction) {
        double center = jd;
        double start = center - monthDays * 2.0;
        double end = center + monthDays * 2.0;
        return solveLongitude(1, jd, offset, flags, direction, start, end);
    }

    private double solveLongitude(int bodyId, double jd, double degree, int flags, boolean direction, double jdmin, double jdmax) {
        // Every engine call locks on SwissEph.class, which is shared by all Renderer instances.
        // An interrupted thread gets 0 back instead of a result.
        synchronized (SwissEph.class) {
            if (Thread.currentThread().isInterrupted()) {
                return 0;
            }
            TCPlanet query = new TCPlanet(engine, bodyId, flags, degree);
            // true pairs with jdmin and false with jdmax, so direction true looks back to the
            // earlier limit and false ahead to the later one.
            double start = direction ? jdmin : jdmax;
            return engine.getTransitET(query, jd, direction, start);
        }
    }

    /**
     * Searches from the system clock for the moment bodies 1 and 0 stand offset degrees apart and
     * returns that Julian day.
     */
    public double currentLongitude(double offset, boolean direction) {
        long ms = System.currentTimeMillis();
        return solveDegree(ms, offset, direction);
    }

    public double solveDegree(long ms, double offset, boolean direction) {
        return solveDegree(ms, offset, flagsExtended, direction);
    }

    public double solveDegree(long ms, double offset, int flags, boolean direction) {
        double jd = toJd(ms);
        return solveDegreeJd(jd, offset, flags, direction);
    }

    public double solveDegreeJd(double jd, double offset, boolean direction) {
        return solveDegreeJd(jd, offset, flagsExtended, direction);
    }

    /**
     * Window of ±60 days around jd (2 × 2 × 15). Example: jd 2460000.5 gives limits 2459940.5 and
     * 2460060.5.
     */
    public double solveDegreeJd(double jd, double offset, int flags, boolean direction) {
        double start = jd - searchWindow * 2.0 * 15.0;
        double end = jd + 2.0 * searchWindow * 15.0;
        return solveAngle(1, 0, jd, offset, flags, direction, start, end);
    }

    /**
     * Like solveLongitude, but the query tracks the separation between planetId and otherPlanetId
     * rather than one body's longitude; its only caller here passes body 1 against body 0.
     */
    private double solveAngle(int planetId, int otherPlanetId, double jd, double degree, int flags, boolean direction, double jdmin, double jdmax) {
        synchronized (SwissEph.class) {
            if (Thread.currentThread().isInterrupted()) {
                return 0;
            }
            TCPlanetPlanet query = new TCPlanetPlanet(engine, planetId, otherPlanetId, flags, degree);
            double start = direction ? jdmin : jdmax;
            return engine.getTransitET(query, jd, direction, start);
        }
    }

    /**
     * Same moment as currentLongitude, converted to epoch milliseconds.
     */
    public long currentLongitudeMillis(double offset, boolean direction) {
        double jd = currentLongitude(offset, direction);
        return toMillis(jd);
    }

    // ==== Поиск момента наступления события ========================================================================
    public CalcResult calcEvent(boolean forward, long timestamp, double latitude, double longitude, double altitude, PhaseListener listener) {
        // Both calcEvent overloads pick forwardEvent or backwardEvent with allEvents true, so the
        // bounds are always recomputed around timestamp first.
        if (forward) {
            return forwardEvent(timestamp, latitude, longitude, altitude, listener);
        }
        return backwardEvent(timestamp, latitude, longitude, altitude, listener);
    }

    public CalcResult calcEvent(boolean forward, long timestamp, double latitude, double longitude, double altitude) {
        if (forward) {
            return forwardEvent(timestamp, latitude, longitude, altitude);
        }
        return backwardEvent(timestamp, latitude, longitude, altitude);
    }

    public CalcResult forwardEvent(long timestamp, double latitude, double longitude, double altitude, PhaseListener listener) {
        return forwardEvent(timestamp, latitude, longitude, altitude, true, listener);
    }

    public CalcResult forwardEvent(long timestamp, double latitude, double longitude, double altitude) {
        return forwardEvent(timestamp, latitude, longitude, altitude, true, null);
    }

    public CalcResult forwardEvent(long timestamp, double latitude, double longitude, double altitude, boolean allEvents, PhaseListener listener) {
        // The whole scan runs under SwissEph.class, and the listener calls below are made while
        // that lock is held.
        synchronized (SwissEph.class) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            // With allEvents false the bounds left by an earlier updateBounds are reused; before
            // any such call they are {0, 0}.
            if (allEvents) {
                updateBounds(timestamp);
            }
            double lower = bounds[0];
            double upper = bounds[1];
            long phaseStart = toMillis(lower);
            long phaseEnd = toMillis(upper);
            if (listener != null) {
                listener.onProgress(phaseStart, phaseStart, phaseEnd);
            }
            double jd = toJd(timestamp);
            double prevLow = jd;
            double prevHigh = jd;
            int index = 0;
            ArrayList<Double> values = new ArrayList<Double>();
            double current = lower;
            values.add(current);
            final int maxIterations = 1000;
            // Each pass searches forward, starting two hours after the previous hit, for the next
            // moment the separation reaches the next 12-degree target, so values ends with 31
            // moments starting at the lower bound. When jd falls between two neighbours that pair
            // and the earlier index are kept, later matches overwriting earlier ones; if no pair
            // brackets jd, index stays 0 and both bounds equal jd.
            for (int i = 1; i < elongationAngles.length; i++) {
                if (values.size() > maxIterations && Thread.currentThread().isInterrupted()) {
                    return null;
                }
                double m = elongationAngles[i];
                current = solveDegreeJd(current + stepDays, m, false);
                values.add(current);
                if (values.size() > 1 && values.get(values.size() - 2) <= jd && values.get(values.size() - 1) >= jd) {
                    prevLow = values.get(values.size() - 2);
                    prevHigh = values.get(values.size() - 1);
                    index = i - 1;
                }
                if (listener != null) {
                    long time = toMillis(current);
                    listener.onProgress(phaseStart, time, phaseEnd);
                }
            }
            if (listener != null) {
                listener.onProgress(phaseStart, phaseEnd, phaseEnd);
            }
            return new CalcResult(index, toMillis(prevLow), toMillis(prevHigh),
                    toLongList(values), latitude, longitude, altitude);
        }
    }

    public CalcResult backwardEvent(long timestamp, double latitude, double longitude, double altitude, PhaseListener listener) {
        return backwardEvent(timestamp, latitude, longitude, altitude, true, listener);
    }

    public CalcResult backwardEvent(long timestamp, double latitude, double longitude, double altitude) {
        return backwardEvent(timestamp, latitude, longitude, altitude, true, null);
    }

    public CalcResult backwardEvent(long timestamp, double latitude, double longitude, double altitude, boolean allEvents, PhaseListener listener) {
        // Unlike forwardEvent this method is not synchronized as a whole: updateBounds and each
        // swe_rise_trans call take the lock separately, so other threads can use the engine
        // between steps.
        computing = true;
        ArrayList<Double> values = new ArrayList<Double>();
        double[] params = {longitude, latitude, altitude};
        int calcFlags;
        // apparentMode and centerMode select the event code as in scanSunRises, but ayanamsaMode
        // is not applied here.
        if (apparentMode == 0) {
            calcFlags = 513;
        } else {
            calcFlags = 1;
        }
        if (centerMode == 0) {
            calcFlags |= 0x100;
        } else {
            calcFlags |= 0x2000;
        }
        double jd = toJd(timestamp);

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        if (allEvents) {
            updateBounds(timestamp);
        }

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        double jdStart = bounds[0];
        double jdEnd = bounds[1];
        long phaseStart = toMillis(jdStart);
        long phaseEnd = toMillis(jdEnd);
        if (listener != null) {
            listener.onProgress(phaseStart, phaseStart, phaseEnd);
        }

        values.add(jdStart);
        double current = jdStart;
        // Walks rise events of body 1 from the lower bound, each search starting at the previous
        // hit, until passing the upper bound or collecting more than 30 entries.
        while (jdEnd > current) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            DblObj eventUt = new DblObj();
            int rc;
            synchronized (SwissEph.class) {
                rc = engine.swe_rise_trans(current, 1, null, flags, calcFlags, params, 0.0, 0.0, eventUt, buffer);
            }
            // No rise found (the Moon stays up or down): step on a day.
            if (rc < 0) {
                current += 1;
                continue;
            }
            // swe_rise_trans results get the same getDeltaT addition that toJd applies. This keeps
            // every jd in this class on one scale before it is reused as the next start.
            current = eventUt.val + new SweDate(eventUt.val).getDeltaT();
            if (listener != null) {
                long progress = toMillis(current);
                listener.onProgress(phaseStart, progress, phaseEnd);
            }
            // Only hits after jdStart are kept, so a rise exactly at the start does not appear
            // twice.
            if (current > jdStart) {
                values.add(current);
            }
            if (values.size() > 30) {
                break;
            }
        }
        // The last entry is overwritten with the upper bound, so the list ends at jdEnd; after a
        // break at 31 entries the 31st rise is replaced.
        values.set(values.size() - 1, jdEnd);
        if (listener != null) {
            listener.onProgress(phaseStart, phaseEnd, phaseEnd);
        }

        int index = 0;
        // index is the first i with values[i] ≤ jd < values[i+1]; no match leaves 0. The clamp to
        // 29 keeps index + 1 inside a 31-entry list, e.g. indices 29 and 30.
        for (int i = 0; i < values.size() - 1; i++) {
            if (values.get(i) <= jd && jd < values.get(i + 1)) {
                index = i;
                break;
            }
        }

        if (index > 29) {
            index = 29;
        }
        if (index < 0) {
            index = 0;
        }
        double lower = values.get(index);
        double upper = values.get(index + 1);
        computing = false;
        return new CalcResult(index, toMillis(lower), toMillis(upper),
                toLongList(values), latitude, longitude, altitude);
    }


    /**
     * Milliseconds of the span stored by the last updateBounds; before any call both entries come
     * from Julian day 0.
     */
    public long[] currentBounds() {
        return new long[]{toMillis(bounds[0]), toMillis(bounds[1])};
    }

    /**
     * jdLow is the previous moment (searching back) and jdHigh the next one (searching forward)
     * when bodies 1 and 0 are 0 degrees apart, each within ±60 days. bounds is replaced as a pair
     * only after both succeed; an interrupt in between leaves the old pair.
     */
    public void updateBounds(long ms) {
        double jdLow = solveDegree(ms, 0.0, true);
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        double jdHigh = solveDegree(ms, 0.0, false);
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        bounds = new double[]{jdLow, jdHigh};
    }

    public CalcResult sortedEvents(long timestamp, long startMs, long endMs, boolean elongation, double latitude, double longitude, double altitude) {
        return sortedEvents(timestamp, startMs, endMs, elongation, latitude, longitude, altitude, 1);
    }

    public CalcResult sortedEvents(long timestamp, long startMs, long endMs, boolean elongation, double latitude, double longitude, double altitude, int planet) {
        // Both currentLongitude calls lock SwissEph.class again inside this block; Java monitors
        // are reentrant, so they do not block.
        synchronized (SwissEph.class) {
            ArrayList<TimedValue> values = new ArrayList<TimedValue>();
            double[] params = {longitude, latitude, altitude};
            double jdCurr = toJd(timestamp);
            double jdStart = toJd(startMs);
            double jdEnd = toJd(endMs);
            // currentLongitude returns a Julian day from getTransitET, so these entries are moments
            // comparable with the others.
            double moonLon = currentLongitude(0, true);
            double sunLon = currentLongitude(0, false);
            double current = jdStart;
            // The four searches run in the order 4, 2, 8, 1, each starting at the moment the
            // previous one found, so the events follow one another after jdStart.
            for (int is = 1; is < 5; is++) {
                int eventType;
                switch (is) {
                    case 1:
                        eventType = 4;
                        break;
                    case 2:
                        eventType = 2;
                        break;
                    case 3:
                        eventType = 8;
                        break;
                    default:
                        eventType = 1;
                        break;
                }
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                DblObj eventUt = new DblObj();
                engine.swe_rise_trans(current, planet, null, flags, eventType, params, 0.0, 0.0, eventUt, buffer);
                current = eventUt.val + new SweDate(eventUt.val).getDeltaT();
                // The loop runs is = 1 to 4, so only the last pass (event 1) gets flag 1 and,
                // with elongation, an extra entry two hours earlier.
                values.add(new TimedValue(current, is != 0 && is != 4 ? 0 : 1));
                if (elongation && (is == 0 || is == 4)) {
                    values.add(new TimedValue(current - stepDays, 0));
                }
            }
            // The two moments searched from the clock and the range ends join the list with flag
            // 1; with elongation each also gets a flag-0 entry two hours earlier.
            values.add(new TimedValue(moonLon, 1));
            values.add(new TimedValue(sunLon, 1));
            values.add(new TimedValue(jdStart, 1));
            values.add(new TimedValue(jdEnd, 1));
            if (elongation) {
                values.add(new TimedValue(moonLon - stepDays, 0));
                values.add(new TimedValue(sunLon - stepDays, 0));
                values.add(new TimedValue(jdStart - stepDays, 0));
                values.add(new TimedValue(jdEnd - stepDays, 0));
            }
            Collections.sort(values);
            ArrayList<TimedValue> marks = new ArrayList<TimedValue>();
            // After sorting, a flag-0 midpoint is added between each neighbouring pair and the
            // list is sorted again, so n entries become 2n - 1.
            if (values.size() > 1) {
                for (int i = 0; i < values.size() - 1; i++) {
                    marks.add(new TimedValue(values.get(i).getJd() * 0.5 + values.get(i + 1).getJd() * 0.5, 0));
                }
            }
            values.addAll(marks);
            Collections.sort(values);
            // index counts entries up to and including the first one at or after jdCurr, so it
            // ends one past that entry. Example: entries at 10, 20, 30 and jdCurr 15: 10 gives
            // index 1, 20 matches and gives 2, so the result uses the entry at 30 and its flag.
            int index = 0;
            for (TimedValue f : values) {
                if (jdCurr <= f.getJd()) {
                    index++;
                    break;
                }
                index++;
            }
            return new CalcResult(index, toMillis(values.get(index).getJd()),
                    values.get(index).getFlag(), toLongList(values), latitude, longitude, altitude);
        }
    }

    /**
     * Fills series01 with rise moments of body 0 starting 8 days (searchWindow × 4) before
     * timestamp, each search starting at the previous hit. The scan ends once a hit reaches
     * timestamp, so the last entry is the first rise at or after it and the one before it the
     * latest rise before it, the layout houseIntervals, houseArcs and timestampSpan depend on.
     */
    public void scanSunRises(long timestamp, double latitude, double longitude, double altitude) {
        synchronized (SwissEph.class) {
            series01.clear();

            double[] params = new double[3];
            params[0] = longitude;
            params[1] = latitude;
            params[2] = altitude;

            double jdEnd = toJd(timestamp);
            double window = searchWindow;
            double jdCurr = jdEnd - window * 4.0;

            int calcType;
            if (apparentMode == 0) {
                calcType = 513;
            } else {
                calcType = 1;
            }
            if (centerMode == 0) {
                calcType |= 0x100;
            } else {
                calcType |= 0x2000;
            }

            switch (ayanamsaMode) {
                case 1:
                    calcType |= 0x400;
                    break;
                case 2:
                    calcType |= 0x800;
                    break;
                case 3:
                    calcType |= 0x1000;
                    break;
                default:
                    break;
            }

            while (jdEnd > jdCurr) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                DblObj eventUt = new DblObj();
                engine.swe_rise_trans(jdCurr, 0, null, flags, calcType, params, 0.0, 0.0, eventUt, buffer);
                jdCurr = eventUt.val + new SweDate(eventUt.val).getDeltaT();
                // A hit more than 10 days (searchWindow × 5) from timestamp ends the scan without
                // being added.
                if (Math.abs(jdEnd - jdCurr) > window * 5) {
                    return;
                }
                series01.add(jdCurr);
                if (series01.size() > 1) {
                    // Only the first two entries are compared, so a repeated moment stops the scan
                    // only at its start.
                    if (Math.abs(series01.get(0) - series01.get(1)) < tolerance) {
                        return;
                    }
                }
            }
        }

    }

    /**
     * null or empty gives an empty array; a conversion that throws leaves 0 at that position
     * instead of aborting the rest.
     */
    private long[] toMillisArray(ArrayList<Double> values) {
        if (values == null || values.size() == 0) {
            return new long[0];
        }
        long[] result = new long[values.size()];
        for (int i = 0; i < values.size(); i++) {
            try {
                result[i] = toMillis(values.get(i));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * The eight wrappers here pick the computeSeries bucket by body (0 or 1) and event code (4, 8,
     * 1 or 2). A null from computeSeries, after an interrupt or more than 1000 hits, becomes an
     * empty array.
     */
    public long[] sunUpperTransits(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(0, 4, timestamp, latitude, longitude, altitude));
    }

    public long[] sunLowerTransits(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(0, 8, timestamp, latitude, longitude, altitude));
    }

    public long[] moonUpperTransits(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(1, 4, timestamp, latitude, longitude, altitude));
    }

    public long[] moonLowerTransits(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(1, 8, timestamp, latitude, longitude, altitude));
    }

    public long[] sunRises(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(0, 1, timestamp, latitude, longitude, altitude));
    }

    public long[] sunSets(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(0, 2, timestamp, latitude, longitude, altitude));
    }

    public long[] moonRises(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(1, 1, timestamp, latitude, longitude, altitude));
    }

    public long[] moonSets(long timestamp, double latitude, double longitude, double altitude) {
        return toMillisArray(computeSeries(1, 2, timestamp, latitude, longitude, altitude));
    }

    private ArrayList<Double> computeSeries(int segment, int fraction, long timestamp, double latitude, double longitude, double altitude) {
        synchronized (SwissEph.class) {
            // computed is true only for event codes 1 and 2, which get the mode bits below; codes
            // 4 and 8 are searched with the bare code. An unknown pair returns null before any
            // bucket is touched.
            boolean computed = true;

            ArrayList<Double> bucket = null;
            if (segment == 0 && fraction == 4) {
                bucket = series04;
                bucket.clear();
                computed = false;
            } else if (segment == 0 && fraction == 8) {
                bucket = series08;
                bucket.clear();
                computed = false;
            } else if (segment == 1 && fraction == 4) {
                bucket = series14;
                bucket.clear();
                computed = false;
            } else if (segment == 1 && fraction == 8) {
                bucket = series18;
                bucket.clear();
                computed = false;
            } else if (segment == 0 && fraction == 1) {
                bucket = series01;
                bucket.clear();
                computed = true;
            } else if (segment == 0 && fraction == 2) {
                bucket = series02;
                bucket.clear();
                computed = true;
            } else if (segment == 1 && fraction == 1) {
                bucket = series11;
                bucket.clear();
                computed = true;
            } else if (segment == 1 && fraction == 2) {
                bucket = series12;
                bucket.clear();
                computed = true;
            } else {
                return null;
            }

            double[] params = new double[3];
            params[0] = longitude;
            params[1] = latitude;
            params[2] = altitude;

            double jdEnd = toJd(timestamp);
            double window = searchWindow;
            // Scanning starts 4 days (searchWindow × 2 × 2) before timestamp and stops at the
            // first hit at or after it, so the last entry follows timestamp.
            double jdCurr = jdEnd - window * 2.0 * 2.0;

            // флаги рефракции и края диска нужны только для восхода и захода
            int calcType = fraction;
            // apparentMode 0 adds 0x200, the same bit that 513 and 514 carry in the other event
            // builders.
            if (computed) {
                if (apparentMode == 0) {
                    calcType |= 0x200;
                }
                if (centerMode == 0) {
                    calcType |= 0x100;
                } else {
                    calcType |= 0x2000;
                }

                switch (ayanamsaMode) {
                    case 1:
                        calcType |= 0x400;
                        break;
                    case 2:
                        calcType |= 0x800;
                        break;
                    case 3:
                        calcType |= 0x1000;
                        break;
                    default:
                        break;
                }
            }

            while (jdEnd > jdCurr) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }

                DblObj eventUt = new DblObj();
                engine.swe_rise_trans(jdCurr, segment, null, flags, calcType, params, 0.0, 0.0, eventUt, buffer);
                jdCurr = eventUt.val + new SweDate(eventUt.val).getDeltaT();

                // Each branch guards its own bucket: over 1000 entries returns null, and two
                // consecutive hits closer than tolerance end the scan with the bucket kept.
                if (segment == 0 && fraction == 4) {
                    if (series04.size() > 1000) {
                        return null;
                    }
                    series04.add(jdCurr);
                    if (series04.size() > 1) {
                        if (Math.abs(series04.get(series04.size() - 1) - series04.get(series04.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                } else if (segment == 0 && fraction == 8) {
                    if (series08.size() > 1000) {
                        return null;
                    }
                    series08.add(jdCurr);
                    if (series08.size() > 1) {
                        if (Math.abs(series08.get(series08.size() - 1) - series08.get(series08.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                } else if (segment == 1 && fraction == 4) {
                    if (series14.size() > 1000) {
                        return null;
                    }
                    series14.add(jdCurr);
                    if (series14.size() > 1) {
                        if (Math.abs(series14.get(series14.size() - 1) - series14.get(series14.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                } else if (segment == 1 && fraction == 8) {
                    if (series18.size() > 1000) {
                        return null;
                    }
                    series18.add(jdCurr);
                    if (series18.size() > 1) {
                        if (Math.abs(series18.get(series18.size() - 1) - series18.get(series18.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                } else if (segment == 0 && fraction == 1) {
                    if (series01.size() > 1000) {
                        return null;
                    }
                    series01.add(jdCurr);
                    if (series01.size() > 1) {
                        if (Math.abs(series01.get(series01.size() - 1) - series01.get(series01.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                } else if (segment == 0 && fraction == 2) {
                    if (series02.size() > 1000) {
                        return null;
                    }
                    series02.add(jdCurr);
                    if (series02.size() > 1) {
                        if (Math.abs(series02.get(series02.size() - 1) - series02.get(series02.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                } else if (segment == 1 && fraction == 1) {
                    if (series11.size() > 1000) {
                        return null;
                    }
                    series11.add(jdCurr);
                    if (series11.size() > 1) {
                        if (Math.abs(series11.get(series11.size() - 1) - series11.get(series11.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                } else if (segment == 1 && fraction == 2) {
                    if (series12.size() > 1000) {
                        return null;
                    }
                    series12.add(jdCurr);
                    if (series12.size() > 1) {
                        if (Math.abs(series12.get(series12.size() - 1) - series12.get(series12.size() - 2)) < tolerance) {
                            break;
                        }
                    }
                }
            }

            // The bucket field itself is returned, not a copy, so the next call with the same pair
            // clears what the caller holds.
            if (segment == 0 && fraction == 4) {
                return series04;
            }
            if (segment == 0 && fraction == 8) {
                return series08;
            }
            if (segment == 1 && fraction == 4) {
                return series14;
            }
            if (segment == 1 && fraction == 8) {
                return series18;
            }
            if (segment == 0 && fraction == 1) {
                return series01;
            }
            if (segment == 0 && fraction == 2) {
                return series02;
            }
            if (segment == 1 && fraction == 1) {
                return series11;
            }
            if (segment == 1 && fraction == 2) {
                return series12;
            }
            return null;
        }
    }

    /**
     * Like scanSunRises but for event code 2 into series02, starting only 4 days back and without
     * the tolerance stop; a hit more than 10 days from timestamp still ends the scan.
     */
    public void scanSunSets(long timestamp, double latitude, double longitude, double altitude) {
        synchronized (SwissEph.class) {
            series02.clear();
            double[] params = new double[3];
            params[0] = longitude;
            params[1] = latitude;
            params[2] = altitude;

            int calcType;
            if (apparentMode == 0) {
                calcType = 514;
            } else {
                calcType = 2;
            }
            if (centerMode == 0) {
                calcType |= 0x100;
            } else {
                calcType |= 0x2000;
            }

            switch (ayanamsaMode) {
                case 1:
                    calcType |= 0x400;
                    break;
                case 2:
                    calcType |= 0x800;
                    break;
                case 3:
                    calcType |= 0x1000;
                    break;
                default:
                    break;
            }

            double jdEnd = toJd(timestamp);
            double window = searchWindow;
            double jdCurr = jdEnd - window * 2.0 * 2.0;

            while (jdEnd > jdCurr) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                DblObj eventUt = new DblObj();
                engine.swe_rise_trans(jdCurr, 0, null, flags, calcType, params, 0.0, 0.0, eventUt, buffer);
                jdCurr = eventUt.val + new SweDate(eventUt.val).getDeltaT();
                if (Math.abs(jdEnd - jdCurr) > window * 5) {
                    return;
                }
                series02.add(jdCurr);
            }
        }
    }

    /**
     * flag true skips the scan and uses whatever series01 holds from an earlier call; fewer than
     * three rises gives an empty list.
     */
    public ArrayList<HouseInterval> houseIntervals(long timestamp, double latitude, double longitude, double altitude, boolean flag) {
        ArrayList<HouseInterval> intervals = new ArrayList<HouseInterval>();
        boolean dayPart = false;
        if (!flag) {
            scanSunRises(timestamp, latitude, longitude, altitude);

        }
        if (series01.size() < 3) {
            return intervals;
        }

        double jdCurr = toJd(timestamp);
        int index = 0;
        // Example: with timestamp on a Wednesday at noon the three entries are the Tuesday,
        // Wednesday and Thursday rises; noon is past the Wednesday rise, so dayPart is true and
        // stepping starts from it.
        double start = series01.get(series01.size() - 3);
        double sunrise = series01.get(series01.size() - 2);
        double end = series01.get(series01.size() - 1);

        if (jdCurr >= sunrise) {
            dayPart = true;
            start = sunrise;
        }

        int steps = 0;
        // tattvaLength is 1/60 day, 24 minutes. steps counts those steps from start until jdCurr is
        // passed.
        while (start < jdCurr) {
            start += tattvaLength;
            steps++;
        }
        int phaseIndex = steps % 5;
        // The first interval is the 24-minute step containing jdCurr. Example: jdCurr 0.04 day
        // after start gives steps 3 and the interval from start + 0.0333 to start + 0.05.
        double intervalStart = start - tattvaLength;

        intervals.add(new HouseInterval(toMillis(intervalStart), toMillis(start), steps, dayPart));
        // The ticks always start at the middle rise and run to the last one, whichever part jdCurr
        // is in, and their index restarts at 0.
        long startTime = toMillis(sunrise);
        long endTime = toMillis(end);

        while (startTime <= endTime) {
            intervals.add(new HouseInterval(startTime, startTime + tickMillis, index, dayPart));
            startTime += tickMillis;
            index++;
        }

        // Only the final tick is cut back so it does not pass the next rise.
        if (intervals.size() > 1) {
            HouseInterval interval = intervals.get(intervals.size() - 1);
            long limit = Math.min(interval.getEnd(), endTime);
            interval.setEnd(limit);
        }
        return intervals;
    }

    public long[] timestampSpan(long timestamp, double latitude, double longitude, double altitude, String extra) {
        double jdCurr = toJd(timestamp);
        int index = -1;
        // The index is the table span containing timestamp, which assumes ascending entries; a
        // timestamp outside every span returns fallback.
        for (int i = 0; i < TimestampTable.timestamps.length - 1; i++) {
            if (timestamp >= TimestampTable.timestamps[i] && timestamp < TimestampTable.timestamps[i + 1]) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return fallback;
        }

        try {
            scanSunRises(TimestampTable.timestamps[index], latitude, longitude, altitude);
            // jdStart is the first rise at or after the table entry; after the second scan offset
            // is the latest rise before timestamp and jdEnd the next one.
            double jdStart = series01.get(series01.size() - 1);

            scanSunRises(timestamp, latitude, longitude, altitude);

            double offset = series01.get(series01.size() - 2);
            double jdEnd = series01.get(series01.size() - 1);
            // length is the whole number of days between the two rises after rounding.
            double length = Math.round(offset - jdStart);

            // When the rise found from the table entry comes after the current one, the previous
            // table entry is used instead, measured to jdCurr without rounding.
            if (index > 1 && length < 0) {
                scanSunRises(TimestampTable.timestamps[index - 1], latitude, longitude, altitude);
                double jd1 = series01.get(series01.size() - 1);
                length = jdCurr - jd1;
            }

            // Example: length 47 gives 1 and 17 (47 / 30 and 47 % 30, both truncated).
            int monthLength = (int) (length / 30.0);
            int dayLength = (int) (length % 30.0);

            long start = toMillis(offset);
            long end = toMillis(jdEnd);
            return new long[]{monthLength, dayLength, start, end};
        } catch (Exception e) {
            return fallback;
        }
    }

    public ArrayList<HouseArc> houseArcs(long timestamp, double latitude, double longitude, double altitude, String timeZoneId, boolean reverse, boolean useSeries) {
        ArrayList<HouseArc> arcs = new ArrayList<HouseArc>();
        // useSeries true reuses series01 and series02 from earlier scans instead of scanning
        // again.
        if (!useSeries) {
            scanSunRises(timestamp, latitude, longitude, altitude);
        }
        if (series01.size() < 3) {
            return arcs;
        }

        double start = series01.get(series01.size() - 3);
        double sunrise = series01.get(series01.size() - 2);
        double end = series01.get(series01.size() - 1);

        double dayStart;
        if (localTimeMode == 1) {
            dayBoundary(start, 0);
            dayStart = dayBoundary(sunrise, 0);
            end = dayBoundary(end, 0);
        } else {
            dayStart = sunrise;
        }

        if (!useSeries) {
            scanSunSets(timestamp, latitude, longitude, altitude);
        }
        if (series02.size() < 3) {
            return arcs;
        }

        // If dayStart is not after the second-to-last set, the pair moves back one, so start2 is
        // the last set before dayStart and end2 the one after it. Example: at 20:00 Wednesday,
        // dayStart is Wednesday's rise and the sets end Wednesday, Thursday; Wednesday's set is
        // after dayStart, so the pair becomes Tuesday's and Wednesday's sets.
        double start2 = series02.get(series02.size() - 2);
        double end2 = series02.get(series02.size() - 1);
        if (dayStart <= start2) {
            start2 = series02.get(series02.size() - 3);
            end2 = series02.get(series02.size() - 2);
        }
        double dayEnd;
        if (localTimeMode == 1) {
            start2 = dayBoundary(start2, 1);
            dayEnd = dayBoundary(end2, 1);
        } else {
            dayEnd = end2;
        }

        double jdCurr = toJd(timestamp);
        boolean day;
        boolean hemisphere;
        double arcLength;
        double cursor;
        // The current part (night before dayStart, day, or night after dayEnd) is cut into 12
        // equal arcs. Example: a day from 06:00 to 18:00 gives 1-hour arcs.
        if (jdCurr < dayStart) {
            arcLength = (dayStart - start2) / 12.0;
            day = false;
            hemisphere = false;
            cursor = start2;
        } else if (jdCurr < dayEnd) {
            arcLength = (dayEnd - dayStart) / 12.0;
            cursor = dayStart;
            day = true;
            hemisphere = true;
        } else {
            arcLength = (end - dayEnd) / 12.0;
            day = false;
            hemisphere = true;
            cursor = dayEnd;
        }

        int segment = 0;
        final int maxSegments = 1000;
        ArrayList<Double> values = new ArrayList<Double>();
        // segment counts arcs from the part's start until the cursor passes jdCurr, so cursor ends
        // at the current arc's end. Example: 1-hour arcs from 06:00 and jdCurr 08:30 give 07:00,
        // 08:00, 09:00, segment 3 and the arc 08:00 to 09:00. values only serves the 1000-step
        // guard.
        while (cursor < jdCurr) {
            if (values.size() > maxSegments) {
                return arcs;
            }
            cursor += arcLength;
            values.add(arcLength);
            segment++;
        }

        double arcEndFinal = cursor - arcLength;
        long endMillis = toMillis(end);

        // This local keeps the calendar's zone while the calendar object is replaced by ones in
        // timeZoneId; the object built afterwards uses it again.
        TimeZone defaultZone = calendar.getTimeZone();
        TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        zone.getOffset(endMillis);
        calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(endMillis);
        // index1 is the local hour of the next rise plus one.
        int index1 = calendar.get(Calendar.HOUR_OF_DAY) + 1;

        calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(timestamp);

        // DAY_OF_WEEK runs 1 (Sunday) to 7, so weekday is 0 to 6 with Sunday 0. After dayEnd an
        // hour up to index1 counts to the previous weekday, and Sunday then wraps to 6. Example:
        // Monday 01:00 with the next rise at 06:xx gives index1 7, so weekday falls from 1 to 0.
        int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (jdCurr > dayEnd && hour <= index1) {
            weekday -= 1;
        }
        if (weekday == -1) {
            weekday = 6;
        }

        calendar = Calendar.getInstance(defaultZone);

        int currentPlanet;
        if (reverse) {
            // Before dayStart the arc counts to the previous weekday, so weekday - 1 is passed and
            // -1 is handled by both shift methods; segment - 1 is the zero-based arc number,
            // floored at 0.
            int i = segment - 1;
            currentPlanet = weekdayShiftInverse(hemisphere ? weekday : weekday - 1, i < 0 ? 0 : i, day);
        } else {
            int i = segment - 1;
            currentPlanet = weekdayShift(hemisphere ? weekday : weekday - 1, i < 0 ? 0 : i, day);
        }

        long startArcTime = toMillis(arcEndFinal);
        long endArcTime = toMillis(cursor);
        int segmentIndex = segment - 1;
        if (segmentIndex < 0) {
            segmentIndex = 0;
        }

        // startFull is the middle rise and endFull the set ending the chosen pair, both in ms.
        long startFull = toMillis(sunrise);
        long endFull = toMillis(end2);

        arcs.add(new HouseArc(startArcTime, endArcTime, currentPlanet, hemisphere, day, segmentIndex, weekday, startFull, endFull));

        // After the current arc, 24 fixed arcs follow: i 0 to 11 split dayStart to dayEnd and 12
        // to 23 split dayEnd to end, with front true for the first twelve. Unlike the current arc
        // they always use weekday itself.
        for (int i = 0; i < 24; i++) {
            boolean front = i < 12;
            int house = i % 12;
            double base = i < 12 ? dayStart : dayEnd;
            double extraBase = i < 12 ? dayEnd - dayStart : end - dayEnd;
            double arcLenHalf = extraBase / 12.0;
            double arcStart = house * arcLenHalf + base;
            double arcFinish = base + arcLenHalf * (house + 1);

            int hourPlanet;
            if (reverse) {
                int i1 = house < 0 ? 0 : house;
                hourPlanet = weekdayShiftInverse(weekday, i1, front);
            } else {
                int i1 = house < 0 ? 0 : house;
                hourPlanet = weekdayShift(weekday, i1, front);
            }

            long arcStartTime = toMillis(arcStart);
            long arcEndTime = toMillis(arcFinish);
            int houseIndex = house < 0 ? 0 : house;
            arcs.add(new HouseArc(arcStartTime, arcEndTime, hourPlanet, true, front, houseIndex, weekday, 0, 0));
        }
        return arcs;
    }

    /**
     * Keeps the calendar date of jd in defaultZone and sets the clock to startHour:startMinute for
     * index 0, otherwise endHour:endMinute. Example: a moment at 05:47 becomes 06:00 that date.
     * The calendar is rebuilt in its former zone before toJd, because toJd reads its fields in
     * whatever zone it holds.
     */
    private double dayBoundary(double jd, int index) {
        long ms = toMillis(jd);
        TimeZone zone = calendar.getTimeZone();
        calendar = Calendar.getInstance(defaultZone);
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.HOUR_OF_DAY, index == 0 ? startHour : endHour);
        calendar.set(Calendar.MINUTE, index == 0 ? startMinute : endMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long time = calendar.getTimeInMillis();
        calendar = Calendar.getInstance(zone);
        return toJd(time);
    }


    public double longitudeAt(long ms) {
        return longitudeJd(toJd(ms));
    }

    /**
     * Difference of body 1's and body 0's longitudes, brought into [0, 360) by normalizeDegrees(…,
     * true). Example: body 1 at 10 and body 0 at 350 give -340, then 20. An interrupt at any step
     * returns 0.
     */
    public double longitudeJd(double jd) {
        synchronized (SwissEph.class) {
            if (Thread.currentThread().isInterrupted()) {
                return 0;
            }
            engine.swe_calc(jd, 0, flags, results, buffer);
            double bodyLon = results[0];
            if (Thread.currentThread().isInterrupted()) {
                return 0;
            }
            engine.swe_calc(jd, 1, flags, results, buffer);
            if (Thread.currentThread().isInterrupted()) {
                return 0;
            }
            double lon = results[0] - bodyLon;
            return normalizeDegrees(lon, true);
        }
    }

    /**
     * Example: a separation of 90 degrees gives 0.25, one of the boundaries in quarters.
     */
    public double fractionAt(long ms) {
        return longitudeAt(ms) / 360.0;
    }

    public double fractionJd(double jd) {
        return longitudeJd(jd) / 360.0;
    }

    /**
     * Sets the shared calendar and reads its fields in the zone it currently holds, which toMillis
     * resets to timeZoneId.
     */
    protected double toJd(long ms) {
        calendar.setTimeInMillis(ms);
        return julianDay();
    }

    protected double julianDay() {
        double jd = julianDayFromCalendar();
        return adjustJd(jd);
    }

    protected double julianDayFromCalendar() {
        SweDate date = new SweDate();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Example: 12:30:36.500 gives 12 + 0.5 + 0.01 = 12.51 hours from the fields and 500 /
        // 3,600,000 ≈ 0.000139 hours from the milliseconds.
        double hour = calendar.get(Calendar.HOUR_OF_DAY)
                + calendar.get(Calendar.MINUTE) / 60.0
                + calendar.get(Calendar.SECOND) / 3600.0;
        double hoursFraction = calendar.get(Calendar.MILLISECOND) / 3.6E06;
        date.setDate(year, month, day, hoursFraction + hour);
        return date.getJulDay();
    }

    protected double adjustJd(double jd) {
        // Every jd produced here carries SweDate.getDeltaT(jd). Julian days from other
        // sources must be adjusted the same way before they are mixed with these.
        return jd + SweDate.getDeltaT(jd);
    }

    /**
     * Double and TimedValue entries are converted through toMillis; entries of any other type are
     * skipped.
     */
    protected ArrayList<Long> toLongList(ArrayList<?> source) {
        longs.clear();
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i) instanceof Double) {
                longs.add(toMillis((double) source.get(i)));
            }
            if (source.get(i) instanceof TimedValue) {
                TimedValue v = ((TimedValue) source.get(i));
                longs.add(toMillis(v.getJd()));
            }
        }
        return longs;
    }

    /**
     * getUTCfromJDET reads jd as ephemeris time, the scale toJd produces, and returns a Gregorian
     * UTC date (second argument true).
     */
    public long toMillis(double jd) {
        return settingsToMillis(converter.getUTCfromJDET(jd, true));
    }

    /**
     * Sets the shared calendar's zone to timeZoneId on every call, which also decides the zone
     * later toJd calls read in. Seconds are split into whole seconds and truncated milliseconds,
     * e.g. 12.3456 gives 12 s and 345 ms.
     */
    protected long settingsToMillis(SDate date) {
        calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        calendar.set(Calendar.YEAR, date.year);
        calendar.set(Calendar.MONTH, date.month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date.day);
        calendar.set(Calendar.HOUR_OF_DAY, date.hour);
        calendar.set(Calendar.MINUTE, date.minute);
        calendar.set(Calendar.SECOND, (int) date.second);
        calendar.set(Calendar.MILLISECOND, (int) ((date.second - (int) date.second) * 1000.0));
        return calendar.getTimeInMillis();
    }

    /**
     * signIndex picks the houseCusps segment holding body 1 at ms. The start crossing is searched
     * back from jd + 2 days to jd - 2 days, the end crossing forward from jd - 2 to jd + 2.
     * Example: body 1 at 20 degrees lies in segment 1 (13.33 to 26.67), so the result brackets the
     * crossings of those two degrees.
     */
    public CalcResult nearestHouseBoundary(long ms) {
        synchronized (SwissEph.class) {
            int index = signIndex(ms);
            double startDegree = houseCusps[index];
            double endDegree = houseCusps[index + 1];
            double jd = toJd(ms);
            double start = jd - searchWindow;
            double end = jd + searchWindow;
            TCPlanet query1 = new TCPlanet(engine, 1, flagsExtended, startDegree);
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            double startJd = engine.getTransitET(query1, end, true, start);
            TCPlanet query2 = new TCPlanet(engine, 1, flagsExtended, endDegree);
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            double endJd = engine.getTransitET(query2, start, false, end);
            return new CalcResult(index, toMillis(startJd), toMillis(endJd));
        }
    }


    public ArrayList<ArrayList<NakEvent>> allEvents(long ms, long jdStart, boolean sunInclusive) {
        return allEvents(ms, jdStart, sunInclusive, null);
    }

    /**
     * ms is where the sign and aspect searches begin and jdStart, also milliseconds, how far the
     * sign entries must reach; both returned lists share the same event objects.
     */
    public ArrayList<ArrayList<NakEvent>> allEvents(long ms, long jdStart, boolean sunInclusive, PhaseListener listener) {
        synchronized (SwissEph.class) {
            double jd = toJd(jdStart);
            ArrayList<NakEvent> events = new ArrayList<NakEvent>();
            ArrayList<NakEvent> quaternary = new ArrayList<NakEvent>();
            int flags = this.flagsExtended;
            double jd0 = toJd(ms);

            if (listener != null) {
                listener.onProgress(0, 0, 1);
            }

            double start = jd0;
            do {
                // The target is the next multiple of 30 degrees. Example: body 1 at 47 degrees
                // gives sign_current 2 and target 60; at 345 degrees 12 % 12 = 0, so the target is
                // 0 and the code 0.
                int sign_current = zodiacIndex(start) + 1;
                double cupsStart = sign_current % 12 * 30.0;
                double end = monthDays + start;
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                TCPlanet query = new TCPlanet(engine, 1, flagsExtended, cupsStart);
                // Each sign entry is searched forward for at most 31 days from the previous one.
                double midpoint = engine.getTransitET(query, start, false, end);
                int index = sign_current % 12;
                long date = toMillis(midpoint);
                NakEvent event = new NakEvent(index, date);
                events.add(event);
                quaternary.add(event);
                // Restarting two seconds (2/86400 day) past the hit keeps getTransitET from
                // returning the same crossing again.
                start = midpoint + twoSeconds;
            } while (start < jd);
            // The last sign entry lies past the window's end: aspects are searched up to it.
            jd = start;

            double[] aspects = {0.0, 60, 90, 120, 180, 240, 270, 300};

            // For planets 0 and 2 to 9 and each of the eight angles, crossings are collected
            // forward from jd0 up to the last sign entry; a SwissephException ends that angle's
            // search.
            for (int planet = 0; planet <= 9; planet++) {
                if (planet == 1) {
                    continue;
                }
                for (int i = 0; i < aspects.length; i++) {
                    double startTime = jd0;
                    while (true) {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                return null;
                            }
                            TCPlanetPlanet query = new TCPlanetPlanet(engine, 1, planet, flags, aspects[i]);
                            double jd2 = engine.getTransitET(query, startTime, false, jd);
                            long date = toMillis(jd2);
                            // Example: planet 3 with aspects[2] gives 4*100 + 3*10000 = 30400. Every
                            // such code is above 12, which keeps it apart from the sign entries (0
                            // to 11) in the same sorted lists.
                            NakEvent event = new NakEvent((planet + 1) * 100 + (i + 1) * 10000, date);
                            events.add(event);
                            // Only planets 0 and 2 to 6 also go into the second list. Planet 1 is
                            // skipped altogether.
                            if (planet <= 6) {
                                quaternary.add(event);
                            }
                            startTime = jd2 + twoSeconds;
                            if (startTime < jd) {
                                continue;
                            }
                        } catch (SwissephException e) {
                        }
                        break;
                    }
                    // Progress runs up to 80 (10 planets × 8 angles); planet 1 sends no report,
                    // and planet 9's last angle gives 9 × 8 + 7 + 1 = 80.
                    if (listener != null) {
                        int offset = planet * aspects.length + i + 1;
                        int total = 10 * aspects.length;
                        listener.onProgress(0, offset, total);
                    }
                }
            }

            Collections.sort(events);
            Collections.sort(quaternary);

            ArrayList<ArrayList<NakEvent>> result = new ArrayList<ArrayList<NakEvent>>();
            result.add(events);
            result.add(quaternary);

            // из подряд идущих аспектов остается только последний
            if (sunInclusive) {
                for (int i = 0; i < result.size(); i++) {
                    ArrayList<NakEvent> list = result.get(i);
                    for (int j = list.size() - 1; j >= 0; j--) {
                        // Runs of consecutive entries with code above 12 are trimmed. Aspect codes
                        // come from (planet+1)*100 + (i+1)*10000; sign codes are 0 to 11. An entry
                        // is removed when the one after it is also an aspect. Walking from the end
                        // keeps the unvisited indices valid after a removal. The last entry of
                        // each list is never removed.
                        if (j < list.size() - 1 && list.get(j).code > 12 && list.get(j + 1).code > 12) {
                            list.remove(j);
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Both arguments are milliseconds. From each start the next boundary of body 1's current
     * houseCusps segment is searched forward for up to 2 days, and the event code is the segment
     * entered. Example: body 1 at 286 degrees is in segment 21, so the target is 286.67 and code
     * 22; from segment 27 the wrap gives houseCusps[0], 0 degrees, and code 0.
     */
    public ArrayList<NakEvent> signChanges(long jdStart, long jdEnd) {
        synchronized (SwissEph.class) {
            double end = toJd(jdEnd);
            ArrayList<NakEvent> events = new ArrayList<NakEvent>();
            double current = toJd(jdStart);
            do {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                int index = signIndex(current);
                double cups = houseCusps[index % 28];
                double cupsNext = houseCusps[(index + 1) % 28];
                double cupsLimit = current + searchWindow;
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                TCPlanet query = new TCPlanet(engine, 1, flagsExtended, cupsNext);
                double cupsPosition = engine.getTransitET(query, current, false, cupsLimit);
                long date = toMillis(cupsPosition);
                events.add(new NakEvent((index + 1) % 28, date));
                // The next pass starts two hours after the hit so the same crossing is not found
                // again.
                current = cupsPosition + stepDays;
            } while (current < end);
            return events;
        }
    }

    /**
     * Not synchronized as a whole; solveDegreeJd and longitudeJd lock per call. Each pass finds
     * the next quarter boundary of the separation and restarts two hours after it. Example:
     * fraction 0.3 is quarter 1, so the target is 0.5 × 360 = 180 degrees and the code 2; from
     * quarter 3 the target wraps to 0 degrees with code 0.
     */
    public ArrayList<NakEvent> quarterChanges(long jdStart, long jdEnd) {
        double end = toJd(jdEnd);
        ArrayList<NakEvent> events = new ArrayList<NakEvent>();
        double current = toJd(jdStart);
        do {
            int index = quarterIndex(current);
            double progress = quarters[index % 4];
            double progressNext = quarters[(index + 1) % 4];
            double progressDegree = progressNext * 360.0;
            double window = searchWindow;
            double jd = solveDegreeJd(current, progressDegree, false);
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            int progressIndex = (index + 1) % 4;
            long date = toMillis(jd);
            events.add(new NakEvent(progressIndex, date));
            current = jd + stepDays;
        } while (current < end);
        return events;
    }

    /**
     * A fraction in [0, 1) matches at some i from 0 to 3; no match leaves 0.
     */
    private int quarterIndex(double jd) {
        double fraction = fractionJd(jd);
        int index = 0;
        for (int i = 0; i < quarters.length; i++) {
            if (quarters[i] <= fraction && fraction < quarters[i + 1]) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int signIndex(long ms) {
        return signIndex(toJd(ms));
    }

    /**
     * Linear search for the segment with houseCusps[i] ≤ degrees < houseCusps[i+1]; a longitude in
     * [0, 360) matches at some i from 0 to 27.
     */
    private int signIndex(double jd) {
        double degrees = rawLongitude(jd);
        int index = 0;
        for (int i = 0; i < houseCusps.length; i++) {
            if (houseCusps[i] <= degrees && degrees < houseCusps[i + 1]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Uses flags, not flagsExtended, and writes the shared results array; an interrupt returns 0.
     */
    public double rawLongitude(double jd) {
        double result = 0;
        synchronized (SwissEph.class) {
            if (Thread.currentThread().isInterrupted()) {
                return result;
            }
            engine.swe_calc(jd, 1, flags, results, buffer);
            result = results[0];
        }
        return result;
    }

    /**
     * Returns {moment body 1 last entered its 30-degree sign, moment it next leaves it, sign
     * index}, all as doubles. Example: at 47 degrees, sign 1, the searches target 30 backward and
     * 60 forward.
     */
    public double[] positionsAt(long ms) {
        int index = zodiacIndexAt(ms);
        return new double[]{bodyLongitude(ms, index * 30.0, true), bodyLongitude(ms, ((index + 1) * 30.0) % 360.0, false), index};
    }

    /**
     * Between the sign entry and exit from positionsAt, the first crossing of each listed angle
     * between body 1 and planets 0 and 2 to 9 (2 to 6 with longSearch) is searched forward; a
     * SwissephException for a pair is skipped. The result is {sign index, upcoming, start ms, end
     * ms}.
     */
    public long[] houseSpans(long ms, boolean longSearch) {
        synchronized (SwissEph.class) {
            int flags3 = flagsExtended;
            double[] positions = positionsAt(ms);
            double[] limits = {0.0, 60, 90, 120, 180, 240, 270, 300};
            ArrayList<Double> points = new ArrayList<Double>();
            points.add(positions[0]);
            points.add(positions[1]);
            double jd = toJd(ms);
            for (int i = 0; i <= (longSearch ? 6 : 9); i++) {
                if (i == 1) {
                    continue;
                }
                for (int j = 0; j < limits.length; j++) {
                    try {
                        if (points.size() > 1000) {
                            return null;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        TCPlanetPlanet query = new TCPlanetPlanet(engine, 1, i, flags3, limits[j]);
                        points.add(engine.getTransitET(query, positions[0], false, positions[1]));
                    } catch (SwissephException e) {
                    }
                }
            }
            // upcoming is true when the second-to-last point lies after jd; then the span runs
            // from the first point to the second-to-last, otherwise from the second-to-last to the
            // last.
            Collections.sort(points);
            boolean upcoming = false;
            if ((points.size() > 2 && points.get(points.size() - 2) > jd) || points.size() <= 2) {
                upcoming = true;
            }
            if (points.size() < 2) {
                return new long[]{(int) positions[2], upcoming ? 1 : 0, ms, ms};
            }
            long start = toMillis(upcoming ? points.get(0) : points.get(points.size() - 2));
            long end = toMillis(upcoming ? points.get(points.size() - 2) : points.get(points.size() - 1));
            return new long[]{(int) positions[2], upcoming ? 1 : 0, start, end};
        }
    }

    public int zodiacIndexAt(long ms) {
        return zodiacIndex(toJd(ms));
    }

    /**
     * 30-degree bands: e.g. 215 degrees gives 7; below 30, or 360 and over, gives 0.
     */
    public int zodiacIndex(double jd) {
        double value = rawLongitude(jd);
        int index = 0;
        if (value < 30 || value >= 360) {
            index = 0;
        } else if (value >= 30 && value < 60) {
            index = 1;
        } else if (value >= 60 && value < 90) {
            index = 2;
        } else if (value >= 90 && value < 120) {
            index = 3;
        } else if (value >= 120 && value < 150) {
            index = 4;
        } else if (value >= 150 && value < 180) {
            index = 5;
        } else if (value >= 180 && value < 210) {
            index = 6;
        } else if (value >= 210 && value < 240) {
            index = 7;
        } else if (value >= 240 && value < 270) {
            index = 8;
        } else if (value >= 270 && value < 300) {
            index = 9;
        } else if (value >= 300 && value < 330) {
            index = 10;
        } else if (value >= 330 && value < 360) {
            index = 11;
        }
        return index;
    }

    public void setCenterMode(int mode) {
        this.centerMode = mode;
    }

    public void setApparentMode(int mode) {
        this.apparentMode = mode;
    }

    /**
     * Quarters come from quarterChanges and eclipses from eclipsesBetween over the same ms range;
     * match stays 0 for a quarter with no eclipse within a day.
     */
    public ArrayList<PhaseEvent> phaseEvents(long jdStart, long ms) {
        ArrayList<NakEvent> quarters = quarterChanges(jdStart, ms);
        ArrayList<NakEvent> eclipses = eclipsesBetween(jdStart, ms);
        int[] match = new int[quarters.size()];
        for (int i = 0; i < quarters.size(); i++) {
            for (int j = 0; j < eclipses.size(); j++) {
                // A quarter is marked when any eclipse lies within one day (86,400,000 ms) of it,
                // with that eclipse's kind as eclipseNames has it (code 0 solar -> 2, 1 lunar -> 1).
                if (quarters.get(i).isNear(eclipses.get(j), dayMillis)) {
                    match[i] = 2 - eclipses.get(j).code;
                    break;
                }
            }
        }
        ArrayList<PhaseEvent> events = new ArrayList<PhaseEvent>();
        for (int i = 0; i < quarters.size(); i++) {
            events.add(new PhaseEvent(quarters.get(i).code, match[i], quarters.get(i).time));
        }
        return events;
    }

    /**
     * Both arguments are milliseconds. Pass 0 runs the global solar search and pass 1 the lunar
     * one; each search starts at the previous result, hits inside [start, end] are kept with the
     * pass number as code, and a pass stops at its first hit at or after end. Both passes' events
     * are then sorted together.
     */
    public ArrayList<NakEvent> eclipsesBetween(long jdStart, long jdEnd) {
        synchronized (SwissEph.class) {
            ArrayList<NakEvent> events = new ArrayList<NakEvent>();
            double jd = jdStart;
            double[] result = new double[10];
            double start = toJd(jdStart);
            double end = toJd(jdEnd);

            for (int retro = 0; retro <= 1; retro++) {
                jd = start;
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    boolean reverse = retro == 0;
                    if (reverse) {
                        engine.swe_sol_eclipse_when_glob(jd, flags, 0, result, 0, buffer);
                    } else {
                        engine.swe_lun_eclipse_when(jd, flags, 0, result, 0, buffer);
                    }

                    // Eclipse results are UT and get the same getDeltaT addition as swe_rise_trans
                    // results.
                    jd = result[0] + new SweDate(result[0]).getDeltaT();
                    if (jd >= start && jd <= end) {
                        long date = toMillis(jd);
                        events.add(new NakEvent(retro, date));
                    }
                    if (jd >= end) break;
                }
            }

            Collections.sort(events);
            return events;
        }
    }

    /**
     * rising true uses the solar search and false the lunar one; the second search starts at the
     * first result's index-0 moment, so the result holds two successive eclipse moments in ms.
     * phase (0) goes into the argument after the result array and also picks result index 0.
     */
    public CalcResult nearestEvent(long ms, boolean rising) {
        synchronized (SwissEph.class) {
            double[] first = new double[10];
            double[] second = new double[10];
            double jd = toJd(ms);
            int phase = 0;

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            if (rising) {
                engine.swe_sol_eclipse_when_glob(jd, flags, 0, first, phase, buffer);
            } else {
                engine.swe_lun_eclipse_when(jd, flags, 0, first, phase, buffer);
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            if (rising) {
                engine.swe_sol_eclipse_when_glob(first[phase], flags, 0, second, phase, buffer);
            } else {
                engine.swe_lun_eclipse_when(first[phase], flags, 0, second, phase, buffer);
            }

            return new CalcResult(0, toMillis(first[phase] + new SweDate(first[phase]).getDeltaT()),
                    toMillis(second[phase] + new SweDate(second[phase]).getDeltaT()));
        }
    }

    /**
     * signed true gives [0, 360); false further maps values above 180 into (-180, 180]. Example:
     * -30 gives 330 with true and -30 with false; 200 gives -160 with false.
     */
    public double normalizeDegrees(double value, boolean signed) {
        double normalized = value % 360.0;
        if (normalized < 0) {
            normalized += 360;
        }
        if (!signed) {
            if (normalized > 180.0) {
                normalized -= 360.0;
            }
        }
        return normalized;
    }

    /**
     * Each piece is created only when missing; swe_set_sid_mode(1, 0.0, 0.0) runs once, right
     * after the engine is built, and the lock keeps engine construction apart from other
     * instances' engine work.
     */
    private void init() {
        synchronized (SwissEph.class) {
            if (calendar == null) {
                calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            }
            if (engine == null) {
                if (ephemerisPath == null) {
                    engine = new SwissEph();
                } else {
                    engine = new SwissEph(ephemerisPath);
                }
                engine.swe_set_sid_mode(1, 0.0, 0.0);
            }
            if (buffer == null) {
                buffer = new StringBuffer();
            }
            if (!housesReady) {
                initHouses();
            }
        }
    }

    /**
     * Entries 0 to 21 step by 40/3 degrees (0 to 280), entry 22 adds half a step (286.67), entries
     * 23 to 27 resume at 40/3 × (i - 1) (293.33 to 346.67), and entry 28 is 360. So segments 21
     * and 22 are each 6.67 degrees wide and the other 26 are 13.33.
     */
    private void initHouses() {
        for (int i = 0; i < houseCusps.length; i++) {
            if (i < 22) {
                houseCusps[i] = 40.0 / 3.0 * i;
            } else if (i == 22) {
                houseCusps[i] = houseCusps[i - 1] + 20.0 / 3.0;
            } else if (i != houseCusps.length - 1) {
                houseCusps[i] = 40.0 / 3.0 * (i - 1);
            } else {
                houseCusps[i] = 360.0;
            }
        }
        housesReady = true;
    }

    /**
     * Sunday (0) and any unlisted value use base 0; 6 and -1 share base 4. Night (phase false)
     * adds 12. Example: weekday 1 (base 3) with step 2 gives 5 by day and 17 % 7 = 3 by night.
     */
    public static int weekdayShift(int weekday, int step, boolean phase) {
        int base = 0;
        switch (weekday) {
            case -1:
            case 6:
                base = 4;
                break;
            case 1:
                base = 3;
                break;
            case 2:
                base = 6;
                break;
            case 3:
                base = 2;
                break;
            case 4:
                base = 5;
                break;
            case 5:
                base = 1;
                break;
            default:
                base = 0;
                break;
        }
        int offset = phase ? 0 : 12;
        int total = base + (step + offset);
        return total % 7;
    }

    /**
     * By day the same as weekdayShift; by night the value goes back by 2 per step and is raised by
     * 7 until at least 7 before % 7. Example: base 3, step 5: 3 - 10 = -7, then 0, then 7, giving
     * 0.
     */
    public static int weekdayShiftInverse(int weekday, int step, boolean phase) {
        int base = 0;
        switch (weekday) {
            case -1:
            case 6:
                base = 4;
                break;
            case 1:
                base = 3;
                break;
            case 2:
                base = 6;
                break;
            case 3:
                base = 2;
                break;
            case 4:
                base = 5;
                break;
            case 5:
                base = 1;
                break;
            default:
                base = 0;
                break;
        }
        int total;
        if (phase) {
            total = base + step;
        } else {
            total = base - 2 * step;
            while (total < 7) {
                total = total + 7;
            }
        }
        return total % 7;
    }

}
