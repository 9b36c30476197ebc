/*
 * Supplies the current Unix time in seconds from public NTP servers through the Apache Commons Net
 * client, and returns 0 whenever no time is known. The first getNetworkTime call starts a
 * background thread that probes the server list in order until one answers, records each probe's
 * delay and sorts the list by it; until that thread finishes, calls return 0. The next call after
 * it finishes returns the probe's time and moves the first-run status to 3. From then on
 * getNetworkTimeNTPRun queries the fastest server at most every five seconds and, in between,
 * extrapolates from the last answer using the monotonic System.nanoTime clock. All state is
 * static; only the first-run status passes between threads under a lock.
 */
package com.galsatix.solitairedeck;

import android.util.Log;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NetTime {
    private static String TAG = "cocos_java_net_time";
    private static final boolean TRACE = true;

    private static final long NTP_REQUEST_DELAY_MS = 5*1000; //delay between network queries (ms)

    /**
     * One probe result: ID indexes NTP_TIME_SERVER and MS is the probe time. Servers left unprobed
     * get 1999999 and failed ones get 2999999, so sorting puts answering servers first, then
     * unprobed ones, then failed ones.
     */
    private static class NTP_SERVER_DELAY_INFO {
        public int ID;
        public long MS;
        public NTP_SERVER_DELAY_INFO(int id, long ms) {
            ID = id;
            MS = ms;
        }
    }
    /**
     * Filled and sorted by the first run; getSortedNTPServerName reads it, so it is usable only
     * after the first-run thread has finished.
     */
    private static NTP_SERVER_DELAY_INFO[] NTP_INFO;

    private static final String[] NTP_TIME_SERVER =
            {
                    "time.google.com"
                    ,"time.nist.gov"
                    ,"0.pool.ntp.org"
                    ,"0.uk.pool.ntp.org"
                    ,"0.us.pool.ntp.org"
                    ,"asia.pool.ntp.org"
                    ,"europe.pool.ntp.org"
                    ,"north-america.pool.ntp.org"
                    ,"south-america.pool.ntp.org"
                    ,"oceania.pool.ntp.org"
                    ,"africa.pool.ntp.org"
                    ,"ntp1.recro.ae"
                    ,"ntp.amnic.net"
                    ,"ts2.aco.net"
                    ,"time.9r.com.au"
                    ,"ntp1.unix-solutions.be"
                    ,"ntp.bsdbg.net"
                    ,"a.st1.ntp.br"
                    ,"ntp1.torix.ca"
                    ,"ntp1.as34288.net"
                    ,"tock.ntp.infomaniak.ch"
                    ,"ntp.shoa.cl"
                    ,"ntp.gwadar.cn"
                    ,"ntp.nic.cz"
                    ,"ntps1-0.eecsit.tu-berlin.de"
                    ,"ntp01.algon.dk"
                    ,"clock2.infonet.ee"
                    ,"minuto.roa.es"
                    ,"ntp-p1.obspm.fr"
                    ,"ntp1.speedwelshpool.com"
                    ,"chronos.asda.gr"
                    ,"stdtime.gov.hk"
                    ,"ntp.sinuslink.hu"
                    ,"1.ntp.axarva.net"
                    ,"ntp-galway.hea.net"
                    ,"ntp2.inrim.it"
                    ,"ntp.nict.jp"
                    ,"ntp.nic.kz"
                    ,"ntp1.laukas.lt"
                    ,"time.as43289.net"
                    ,"ntp1.dyn.vranetworks.mx"
                    ,"sesku.planeacion.net"
                    ,"ntp0.nl.uu.net"
                    ,"ntp2.xs4all.nl"
                    ,"ntp.uit.no"
                    ,"time.osoal.org.nz"
                    ,"ntp1.stratum1.ru"
                    ,"ntp3.vniiftri.ru"
                    ,"ntp1.niiftri.irkutsk.ru"
                    ,"ntp.sstf.nsk.ru"
                    ,"vniiftri2.khv.ru"
                    ,"time2.isu.net.sa"
                    ,"sth1.ntp.se"
                    ,"ntpmon.dcs1.biz"
                    ,"time.ume.tubitak.gov.tr"
                    ,"time.stdtime.gov.tw"
                    ,"ntp5.leontp.com"
                    ,"ntp2.wiktel.com"
            };

    /**
     * Raised to five times the common value (1000 ms) while the first run probes, and set back to
     * 200 ms when its result is taken.
     */
    private static int NTP_TIMEOUT_MS = 200; //timeout for get network time from network server (ms)
    private static final int NTP_TIMEOUT_MS_COMMON = 200; //timeout for get network time from network server (ms)
    private static final int NTP_MAX_WORKING_SERVERS = 1; //use no more than 1 working server
    private static int NTP_NEXT_SERVER = 0; //use NTP_TIME_SERVER[NTP_NEXT_SERVER] as next server
    /**
     * After the first run this holds the number of servers that answered (at most
     * NTP_MAX_WORKING_SERVERS), or the whole list length if none did.
     */
    private static int NTP_NEXT_SERVER_MAX = 0; //use NTP_TIME_SERVER[0...NTP_NEXT_SERVER_MAX-1] as servers
    private static long NTP_LAST_TIME_REQUEST = 0; //time (ms since app start) when last request time from network server was started
    private static long NTP_LAST_TIME_CALC = 0; //time (ms since app start) when last time was calced
    private static long NTP_LAST_RESULT = 0; //last time value
    private static boolean NTP_FIRST_RUN = true; //is NTP first run now

    /**
     * Status and result are read and written under one lock, so the caller thread sees the probing
     * thread's final Set together with its result.
     */
    private static class NTP_SERVER_THREAD_STATUS {
        private int status = 0;
        private long result = 0;
        private ReentrantLock mutex = new ReentrantLock();

        public void Set(int src_status, long src_result) {
            mutex.lock();
            try {
                status = src_status;
                result = src_result;
            } finally {
                mutex.unlock();
            }
        }
        public int GetStatus() {
            mutex.lock();
            try {
                return status;
            } finally {
                mutex.unlock();
            }
        }
        public long GetResult() {
            mutex.lock();
            try {
                return result;
            } finally {
                mutex.unlock();
            }
        }
    }

    private static NTP_SERVER_THREAD_STATUS NTP_FIRST_RUN_STATUS = new NTP_SERVER_THREAD_STATUS(); //status of first run (0 - not started, 1 - in progress, 2 - ready, 3 - result taken)
    //when first run is not compleated NTP_FIRST_RUN_THREAD is a thread pointer
    private static Thread NTP_FIRST_RUN_THREAD;

    private static String getSortedNTPServerName(int index) {
        return NTP_TIME_SERVER[NTP_INFO[index].ID];
    }

    /**
     * Returns the server's receive timestamp divided by 1000, in whole seconds, with no round-trip
     * correction. Any failure, including name lookup or timeout, gives 0, which every caller
     * treats as no answer.
     */
    private static long getNetworkTimeProcNTP(String in_server, int timeout) {
        NTPUDPClient timeClient = new NTPUDPClient();
        try {
            // If the ntp.host system property is set, it overrides the requested server for every
            // query.
            InetAddress inetAddress = InetAddress.getByName(System.getProperty("ntp.host", in_server));
            timeClient.setDefaultTimeout(timeout);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            long returnTime = timeInfo.getMessage().getReceiveTimeStamp().getTime();   //server time
            return returnTime/1000; //unix time (seconds)
        } catch (Exception e) {
            return 0;
        } finally {
            // getTime opens the client's socket; each query closes it again.
            timeClient.close();
        }
    }

    private static long getNetworkTimeNTP() {
        //current server name
        String server = getSortedNTPServerName(NTP_NEXT_SERVER);
        //get network time for current server
        long time = getNetworkTimeProcNTP(server, NTP_TIMEOUT_MS);
        //on failure switch to the next server
        if (time == 0) {
            // On failure the index moves to the next sorted position and wraps at
            // NTP_NEXT_SERVER_MAX; with one answering server it goes 0 → 1 → back to 0, so that
            // same server is retried each time.
            NTP_NEXT_SERVER++;
            if(NTP_NEXT_SERVER >= NTP_NEXT_SERVER_MAX) {
                NTP_NEXT_SERVER = 0;
            }
        }
        return time;
    }

    private static long getNetworkTimeNTPRun() {
        if(TRACE) Log.i(TAG, "getNetworkTimeNTPRun()");
        //current time (ms since app start)
        long now = System.nanoTime()/1000000;
        //Future handling
        long delta = now - NTP_LAST_TIME_REQUEST;
        // If the last request time lies after now, the saved result is advanced by the seconds
        // already extrapolated past it and both timestamps restart at now, so extrapolation starts
        // again from zero.
        if(delta < 0) {
            if(NTP_LAST_RESULT != 0) {
                NTP_LAST_RESULT += (NTP_LAST_TIME_CALC - NTP_LAST_TIME_REQUEST)/1000;
            }
            NTP_LAST_TIME_REQUEST = now;
            NTP_LAST_TIME_CALC = now;
            delta = 0;
        }
        long result = 0;
        String status = "(WAITING)";
        // Example: with the last success at 10,000 ms, a call at 13,500 ms (delta 3,500) does not
        // query, while a call at 16,000 ms (delta 6,000) queries the current server.
        if(delta > NTP_REQUEST_DELAY_MS) {
            result = getNetworkTimeNTP();
            // Only a success moves NTP_LAST_TIME_REQUEST, so after a failure every following call
            // queries again, each time on the next server.
            if(result != 0) { //successful request
                NTP_LAST_TIME_REQUEST = System.nanoTime()/1000000;
                NTP_LAST_RESULT = result;
                NTP_LAST_TIME_CALC = NTP_LAST_TIME_REQUEST;
                status = "(SUCCESS)";
            } else { //unsuccessful request
                status = "(FAILURE)";
            }
        }
        // Extrapolates in whole seconds: with result R saved at 10,000 ms, a call at 13,500 ms
        // returns R + 3. Until some query succeeds, the result stays 0.
        if(result == 0 && NTP_LAST_RESULT != 0) {
            result = NTP_LAST_RESULT + delta/1000; //calc time using last result and delta
            NTP_LAST_TIME_CALC = now;
        }
        if(TRACE) Log.i(TAG, "getNetworkTime: " + status + " result=" + result + ", delta=" + delta + ", next=" + getSortedNTPServerName(NTP_NEXT_SERVER) + ", D=" + NTP_LAST_TIME_REQUEST);
        return result;
    }

    private static long getNetworkTimeNTPFirstRun() {
        if(TRACE) Log.i(TAG, "getNetworkTimeNTPFirstRun()");
        //check how fast each server
        long start = System.nanoTime()/1000000;
        long time, delta, result = 0;
        // Probing is sequential, so each unreachable server adds up to the raised timeout, plus
        // name lookup, before the first result is ready.
        NTP_INFO = new NTP_SERVER_DELAY_INFO[NTP_TIME_SERVER.length];
        for(int i = 0; i < NTP_TIME_SERVER.length; i++) {
            // Once NTP_MAX_WORKING_SERVERS servers have answered, the rest are not probed and get
            // the unprobed delay.
            if(NTP_NEXT_SERVER_MAX == NTP_MAX_WORKING_SERVERS) { //limit found, set as bad
                for(int j = i; j < NTP_TIME_SERVER.length; j++) {
                    NTP_INFO[j] = new NTP_SERVER_DELAY_INFO(j, 1999999);
                }
                break;
            }
            long cur_start = System.nanoTime()/1000000;
            time = getNetworkTimeProcNTP(NTP_TIME_SERVER[i], NTP_TIMEOUT_MS);
            delta = System.nanoTime()/1000000 - cur_start;
            // A failed probe gets a delay above every measured or unprobed value, so it sorts
            // last.
            if(time == 0) {
                delta = 2999999;
            }
            NTP_INFO[i] = new NTP_SERVER_DELAY_INFO(i, delta);
            //if server success
            if(time != 0) {
                //get time
                result = time;
                //max working servers counter
                NTP_NEXT_SERVER_MAX++;
            }
        }
        // Later extrapolation starts from the end of probing, not from the moment the answer
        // arrived.
        NTP_LAST_TIME_REQUEST = System.nanoTime()/1000000;
        NTP_LAST_RESULT = result;
        //set in any other case
        if(NTP_NEXT_SERVER_MAX == 0) {
            // If no server answered, all sorted positions stay in rotation for later queries.
            NTP_NEXT_SERVER_MAX = NTP_TIME_SERVER.length;
        }

        //sort servers
        Arrays.sort(NTP_INFO, new Comparator<NTP_SERVER_DELAY_INFO>() {
            @Override
            public int compare(NTP_SERVER_DELAY_INFO left, NTP_SERVER_DELAY_INFO right) {
                // Sorts by ascending delay, so position 0 is the fastest answering server.
                return (int)(left.MS - right.MS);
            }
        });
        if(TRACE) Log.i(TAG, "getNetworkTimeNTPFirstRun: delta[0]=" + NTP_INFO[0].MS + ", server[0]=" + getSortedNTPServerName(0));
        return result;
    }

    public static long getNetworkTime() {
        if(NTP_FIRST_RUN) { //first run
            // Cleared before the thread starts, so only the first call launches probing.
            NTP_FIRST_RUN = false;
            NTP_TIMEOUT_MS = NTP_TIMEOUT_MS_COMMON*5;
            // Status 1 is set on the calling thread before start, so this call's own status read
            // below returns 1 unless the thread has already finished.
            NTP_FIRST_RUN_STATUS.Set(1, 0);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        long result = getNetworkTimeNTPFirstRun();
                        NTP_FIRST_RUN_STATUS.Set(2, result);
                    } catch(Exception ex) {
                        if(TRACE) Log.e(TAG, "getNetworkTime: NTPFirstRunShell exception " + ex);
                        // Publishing status 2 with 0 even after an exception lets callers leave
                        // the waiting state and fall back to periodic queries.
                        NTP_FIRST_RUN_STATUS.Set(2, 0);
                    }
                }
            };
            NTP_FIRST_RUN_THREAD = new Thread(runnable);
            NTP_FIRST_RUN_THREAD.start();
        }
        //get first run state
        int firstRunStatus = NTP_FIRST_RUN_STATUS.GetStatus();
        if(TRACE) Log.i(TAG, "getNetworkTime() : firstRunStatus = " + firstRunStatus);
        if(firstRunStatus >= 2) {
            // The probe result is handed out once: the status moves to 3, so later calls go to
            // getNetworkTimeNTPRun.
            if(firstRunStatus == 2) { //if first run completed
                NTP_TIMEOUT_MS = NTP_TIMEOUT_MS_COMMON;
                long result = NTP_FIRST_RUN_STATUS.GetResult();
                NTP_FIRST_RUN_STATUS.Set(3, result);
                if(TRACE) Log.i(TAG, "getNetworkTime() : firstRunStatus = 3 : result = " + result);
                return result;
            } else { //first run result already taken
                return getNetworkTimeNTPRun();
            }
        } else { //first run planed or in progress
            // Callers get 0 while probing is under way and must call again later.
            return 0;
        }
    }
}
