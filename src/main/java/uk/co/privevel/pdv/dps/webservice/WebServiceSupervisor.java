/*
 * Runs a two-phase notice download for one employer reference. First it asks the web service how
 * many notices lie past each notice type's high water mark, then it pulls those notices in batches
 * and hands each batch to the response processor. A start mark of 0 is first replaced by a mark
 * derived from the latest of several date limits. Every remote call goes through a retry loop that
 * sleeps in 500 ms slices, so the cancel flag on the shared progress object is noticed quickly.
 * login must succeed before startDownload, which runs the work on the caller's thread or on a new
 * one; failures end up as an ERROR state and an exception on the progress object rather than being
 * thrown.
 */
package uk.co.privevel.pdv.dps.webservice;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.util.TaxYear;
import uk.co.privevel.util.Util;

/**
 * This class manages the complete download process. This is the main class where most of the work is done.
 */

public class WebServiceSupervisor implements Runnable {
    private static Logger logger = Logger.getLogger(WebServiceSupervisor.class);

    private NoticeWebService service;

    /**
     * Maps each notice type to its start mark. This is the same map the caller passed in, so marks
     * resolved from dates during counting are written back into it.
     */
    private HashMap<String,Long> noticeHighWaterMarks;

    private NoticeResponseProcessor processor;

    /**
     * Shared with the caller and updated throughout the run; it holds the state, text and totals,
     * the cancel flag that every loop polls, and the final exception.
     */
    private NoticeWebServiceProgress progress;

    /**
     * Per notice type counters: the count the service reported before downloading, and the running
     * number of items actually processed. Comparing the two catches a service that returns more
     * than it counted.
     */
    private static class WebServiceTracker {
        public long getCurrentNumberRetrieved() {
            return currentNumberRetrieved;
        }

        /**
         * Adds a batch size to this tracker and to the shared progress total, then fails once the
         * running sum passes the initial count. Reaching the count exactly is allowed. For
         * example, with a count of 250 and batches of 100, the third batch throws after progress
         * has already been raised to 300.
         */
        public void incrementCurrentNumberRetrieved(long noOfItems) throws WebServiceException {
            currentNumberRetrieved += noOfItems;
            progress.incrementTotalRetrieved(noOfItems);
            if(currentNumberRetrieved>totalCountRetrieved) throw new WebServiceException(new ItemCountMismatchException("total retrieved items is greater than initial count"));
        }

        public String getNotice() {
            return notice;
        }

        public long getHighWaterMarkAtStart() {
            return highWaterMarkAtStart;
        }

        public long getTotalCountRetrieved() {
            return totalCountRetrieved;
        }

        private String notice;

        private long highWaterMarkAtStart;

        private long totalCountRetrieved;

        private long currentNumberRetrieved;

        private NoticeWebServiceProgress progress;

        public WebServiceTracker(String notice, long highWaterMarkAtStart, long totalCountRetrieved, NoticeWebServiceProgress progress) {
            this.notice = notice;
            this.highWaterMarkAtStart = highWaterMarkAtStart;
            this.totalCountRetrieved = totalCountRetrieved;
            this.progress = progress;
        }
    }

    /**
     * Filled by the counting phase with one entry per notice type. The download phase looks each
     * type up here to skip types whose count is 0, so every key in noticeHighWaterMarks must have
     * an entry by then.
     */
    private HashMap<String,WebServiceTracker> tracker = new HashMap<String,WebServiceTracker>();

    private Date lastDownload;
    private Date downloadDate;
    private Date actionDate;

    private boolean nonBlocking;

    private String employerReference;

    private int maxRetries;

    /**
     * This and the two pauses below are in milliseconds, since each is added to
     * System.currentTimeMillis() to get a wake time.
     */
    private int timeBetweenRetries;

    private int timeBetweenSuccess;

    private int timeBetweenMaxSuccess;

    /**
     * Start time of the current remote call, set by markStart and read by both markFinish
     * overloads, only for logging elapsed time.
     */
    private long requestMadeAt;

    /**
     * Batch size sent with each getNotices call. It may be lowered to downloadLimitOnTimeout after
     * repeated timeouts and then stays lowered for later notice types in the same run.
     */
    private int limitPerRequest;

    private int downloadLimitOnTimeout;

    static {
        // Defaults used when the application configuration leaves these keys unset: three attempts
        // per call, no pauses, and a batch size of 100 after timeouts. limitPerRequest and timeout
        // get no default here.
        ConfigOption.setDefault(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.max_retries,"3");
        ConfigOption.setDefault(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.time_between_retries,"0");
        ConfigOption.setDefault(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.time_between_successful_requests,"0");
        ConfigOption.setDefault(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.time_between_successful_max_requests,"0");
        ConfigOption.setDefault(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.download_limit_on_timeout,"100");

    }

    /**
     * All retry and pacing settings are read once here, so later configuration changes do not
     * affect this instance. Only the timeout is read again, once per batch in execute.
     */
    private WebServiceSupervisor(String employerReference, HashMap<String, Long> noticeHighWaterMarks, NoticeWebService service, NoticeResponseProcessor processor, NoticeWebServiceProgress progress, Date lastDownload, Date downloadDate, Date actionDate, boolean nonBlocking) {
        this.employerReference = employerReference;
        this.noticeHighWaterMarks = noticeHighWaterMarks;
        this.service = service;
        this.processor = processor;
        this.progress = progress;
        this.lastDownload = lastDownload;
        this.downloadDate = downloadDate;
        this.actionDate = actionDate;
        this.nonBlocking = nonBlocking;
        this.maxRetries = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.max_retries);
        this.timeBetweenRetries = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.time_between_retries);
        this.timeBetweenSuccess = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.time_between_successful_requests);
        this.timeBetweenMaxSuccess = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.time_between_successful_max_requests);
        this.limitPerRequest = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.limitPerRequest);
        this.downloadLimitOnTimeout = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.download_limit_on_timeout);
        logger.info("downloading with limitPerRequest=" + limitPerRequest + " maxretry=" + maxRetries + " timebetweenretries=" + this.timeBetweenRetries + " timebetweensuccess=" + this.timeBetweenSuccess +" timebetweenmaxsuccess="+this.timeBetweenMaxSuccess);
    }

    /**
     * Create a new instance of this class.
     * @param employerReference The employer ref to download
     * @param noticeHighWaterMarkMap map of notice - high water marks indicating where to download from. If the site is unregistered for the notice type ensure these are set to 0.
     * @param service The notice webservice. if this is not authenticated all method calls will throw a webservice exception
     * @param processor The class to use to parse the returned data and save to the local data store.
     * @param progress The webservice progress object. this tracks progress of the running process so other components can display progress and download state to the user.
     * @param lastDownload The last successful download date
     * @param downloadDate The Date the user requests to start the download from
     * @param actionDate The Date the user requests to be notified about placement actions from
     * @param nonBlocking If true the start download method call will return immediately and download the notices in a separate thread.
     * @return The webservice supervisor
     */
    public static WebServiceSupervisor setupNoticeDownload(String employerReference, HashMap<String,Long> noticeHighWaterMarkMap, NoticeWebService service, NoticeResponseProcessor processor, NoticeWebServiceProgress progress,Date lastDownload,Date downloadDate, Date actionDate, boolean nonBlocking) {
        return new WebServiceSupervisor(employerReference,noticeHighWaterMarkMap,service,processor,progress, lastDownload, downloadDate, actionDate, nonBlocking);
    }

    /**
     * Authenticate the data download .. This method needs to be called before the download will happen. If the authentication fails a WebServiceException is thrown
     * @throws WebServiceException If the authentication fails
     */
    public void login() throws WebServiceException {
        service.authenticate();
        // The state moves to LOGGEDIN only if authenticate returned without throwing.
        progress.setState(NoticeWebServiceProgress.State.LOGGEDIN);
    }

    /**
     * Start a download of the notices. if the nonblocking flag in the constructor is true then this method will exit immediately
     * and the download will occur in the background. It is up to the implementing class to check the progress of the download using
     * the progress object passed in during construction
     */
    public void startDownload() {
        // In non-blocking mode, each call starts another thread running execute. In both modes,
        // failures are reported through the progress object, not thrown to the caller.
        if(nonBlocking) {
            Thread thread = new Thread(this);
            thread.start();
        } else {
            execute();
        }
    }

    /**
     * Both phases stop at their next check once progress.isCancel() turns true. A
     * WebServiceException that is not retryable, or a retryable one that uses up maxRetries,
     * aborts the whole run rather than just the current notice type.
     */
    private void execute() {
        long startTime = System.currentTimeMillis();
        try {
            progress.setState(NoticeWebServiceProgress.State.PRE_COUNT);
            progress.setText("Connecting to web service to count new notices");
            // Sum of all per-type counts, published as the progress total before downloading
            // starts.
            long total = 0;
            for(Map.Entry<String,Long> highWaterMarkEntry : noticeHighWaterMarks.entrySet()) {
                Long highWaterMark = highWaterMarkEntry.getValue();
                String noticeType = highWaterMarkEntry.getKey();
                WebServiceTracker webServiceTracker;
                logger.info("starting count for "+noticeType +" current mark "+highWaterMark);
                boolean success = false;
                int retryCount = 0;
                // Tries to count this notice type until an attempt succeeds, the user cancels, or
                // maxRetries retryable failures have happened. In the last case the catch below
                // throws before the condition is checked again.
                while(!success && !progress.isCancel() && retryCount<maxRetries) {
                    try {
                        // A mark of 0 means nothing has been downloaded for this type yet, so a
                        // start point is derived from dates. The result is the latest of: the
                        // default, the configured absolute date, the days-before-now limit, and
                        // either the last download date or, when there is none, the user's chosen
                        // date.
                        if (highWaterMark == 0) {
                            logger.info("high water mark is 0. Checking date restrictions for download");
                            if (lastDownload != null)
                                logger.info("Last successful download was on: " + lastDownload);
                            // Both limits are read again on every attempt. A missing or 0 days
                            // value means there is no days-before-now limit.
                            Integer noOfDaysBeforeNow = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.download_notice_no_of_days_before_now);
                            String noticesAfter = ConfigOption.get(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.download_notices_after);
                            // Default lower bound: a midnight calendar built from the tax year six
                            // before the current one.
                            int sixYearsAgo = TaxYear.convertDateToTaxYear(new java.util.Date()) - 6;
                            Calendar calendar = Util.getMidnightCalendar(1, 0, sixYearsAgo);
                            // set default notice after date
                            Date downloadNoticesAfter = new java.sql.Date(calendar.getTimeInMillis());
                            // A configured date replaces the default unless it is missing or "0".
                            // A value that fails to parse is silently ignored and the default
                            // stays.
                            if (noticesAfter != null && !noticesAfter.trim().equals("0")) {
                                try {
                                    downloadNoticesAfter = new java.sql.Date(Util.convertStringToDate(noticesAfter).getTime());
                                } catch (Exception e) {
                                }
                            }
                            logger.debug("absolute date restriction is " + downloadNoticesAfter);
                            if (noOfDaysBeforeNow != null && noOfDaysBeforeNow != 0) {
                                logger.debug("restricted to " + noOfDaysBeforeNow + " days of notices for download");
                                Calendar ca = Calendar.getInstance();
                                // Days are turned into milliseconds; for example, 30 days is 30 ×
                                // 86,400,000 = 2,592,000,000 ms before now. This limit only ever
                                // moves the bound later, never earlier.
                                java.sql.Date noOfDaysBefore = new java.sql.Date(ca.getTimeInMillis() - noOfDaysBeforeNow.longValue() * 24L * 60L * 60L * 1000L);
                                if (downloadNoticesAfter.before(noOfDaysBefore))
                                    downloadNoticesAfter = noOfDaysBefore;
                                logger.debug("days before date restriction has changed date for download to " + downloadNoticesAfter);
                            }
                            // The last successful download takes priority: the user's date is
                            // considered only when there has been no previous download.
                            if (lastDownload != null) {
                                if (downloadNoticesAfter.before(lastDownload)) {
                                    downloadNoticesAfter = lastDownload;
                                    logger.debug("Date restriction changed to last successful download date: " + lastDownload);
                                }
                            } else {
                                if (downloadDate != null && downloadNoticesAfter.before(downloadDate)) {
                                    downloadNoticesAfter = downloadDate;
                                    logger.debug("Date restriction changed to user set download date: " + downloadDate);
                                }
                            }
                            logger.info("date restriction is " + downloadNoticesAfter);
                            try {
                                markStart();
                                highWaterMark = service.convertDateToHighWaterMark(downloadNoticesAfter, noticeType, employerReference);
                                markFinish();
                            } catch (WebServiceException e) {
                                // A past-date error from the service resets the mark to 0 instead
                                // of failing the attempt. Any other fault goes on to the retry
                                // handling below.
                                if (e.getFaultType() == WebServiceException.FaultType.DPS_ERROR && e.getDpsError().getErrorCode() == WebServiceException.DPSError.ErrorCode.DPS_ERR_PAST_DATE) {
                                    highWaterMark = 0l;
                                    logger.debug("date out of range high water mark is 0 ");
                                } else
                                    throw e;
                            }
                            logger.info("new high water mark from date is " + highWaterMark);
                        }
                        markStart();
                        // The count returned here becomes the fixed upper limit that
                        // incrementCurrentNumberRetrieved checks against.
                        webServiceTracker = new WebServiceTracker(noticeType, highWaterMark,service.countNotices(noticeType, highWaterMark, employerReference),progress);
                        markFinish();
                        progress.setState(NoticeWebServiceProgress.State.COUNTING);
                        // Replacing the value of an existing key is not a structural change, so it
                        // is allowed while iterating the entry set. It also makes the download
                        // phase start from the date-derived mark.
                        noticeHighWaterMarks.put(noticeType, highWaterMark);
                        logger.info("count for "+noticeType +" is "+webServiceTracker.getTotalCountRetrieved());
                        tracker.put(noticeType, webServiceTracker);
                        total = total + webServiceTracker.getTotalCountRetrieved();
                        progress.setText(webServiceTracker.getNotice()+": "+webServiceTracker.getTotalCountRetrieved()+" new notices to download");
                        success = true;
                        // Pauses timeBetweenSuccess ms after each successful count. Cancel is
                        // checked every 500 ms, so the pause can overrun by up to half a second.
                        long wakeTime = System.currentTimeMillis() + timeBetweenSuccess;
                        while (!progress.isCancel() && wakeTime > System.currentTimeMillis()) {
                            Thread.sleep(500);
                        }
                    } catch (WebServiceException e) {
                        // Any service fault is logged as the end of the timed request before the
                        // retry decision is made.
                        markFinish(true);
                        progress.setState(NoticeWebServiceProgress.State.COUNT_ERROR);
                        if (e.isRetryable()) {
                            progress.setText("Error downloading " + noticeType +
                                    " count from web service. Retrying...");
                            retryCount++;
                            logger.error("error connecting retrying (" + retryCount + ")", e);
                            // With the default of 3, the third retryable failure is rethrown to
                            // the outer handler, which sets the ERROR state.
                            if (retryCount >= maxRetries) {
                                progress.setText("Error downloading " + noticeType +
                                        " count from web service.");
                                logger.error("max retries reached", e);
                                throw e;
                            } else {
                                // Waits timeBetweenRetries ms before the next attempt; with the
                                // default of 0 the sleep loop body never runs.
                                long wakeTime = System.currentTimeMillis() + timeBetweenRetries;
                                while (!progress.isCancel() && wakeTime > System.currentTimeMillis()) {
                                    Thread.sleep(500);
                                }
                            }
                        }
                        else {
                            progress.setText("Error downloading " + noticeType +
                                    " count from web service.");
                            throw e;
                        }
                    }
                }
                // A cancel during counting skips the remaining types, leaving them without a
                // tracker. The download phase is then skipped by the check below.
                if(progress.isCancel()) break;
            }
            if(!progress.isCancel()) {
                progress.setState(NoticeWebServiceProgress.State.PRE_DOWNLOAD);
                if(total>0)
                    progress.setText("Connecting to web service to download new notices");
                else
                    progress.setText("No new notices to download");

                progress.setTotalCount(total);
                logger.info("starting downloading of "+total+" notices");
                // Looks up or adds the profile for the service user name, the progress alias and
                // the employer reference, and publishes its id to progress. The action date is
                // saved on that profile before downloading; a database failure is only logged, so
                // the download still goes ahead.
                long profileId = ProfileManager.getInstance().addOrRetrieveProfileForDataEntry(service.getUsername(), progress.getProfileAlias(), employerReference, Profile.DataSource.GG);
                progress.setProfileId(profileId);
                //set the action before date
                Profile profile = ProfileManager.getInstance().getProfile(profileId);
                Connection connection = null;
                try {
                    connection = Database.instance().getConnection();
                    profile.setActionBeforeDate(actionDate);
                    profile.save(connection);
                } catch (SQLException sqlEx) {
                    logger.error("Problem saving ActionBeforeDate to database.", sqlEx);
                } finally {
                    Database.closeConnection(connection);
                }
                for(Map.Entry<String,Long> highWaterMarkEntry : noticeHighWaterMarks.entrySet()) {
                    // Types with a count of 0 make no download call. The cancel check comes after
                    // this test, so it runs only for types that have something to fetch.
                    if(tracker.get(highWaterMarkEntry.getKey()).totalCountRetrieved>0) {
                        if(progress.isCancel()) break;
                        boolean moreData = true;
                        // Starts from the mark recorded in the counting phase and moves forward
                        // locally to each response's high water mark.
                        long highWaterMark = highWaterMarkEntry.getValue();
                        // Requests batches until a response reports no more data or the user
                        // cancels. Each batch gets its own retry budget and starts from the
                        // configured timeout.
                        while(moreData && !progress.isCancel()) {
                            boolean success = false;
                            int retryCount = 0;
                            // Captures the configured timeout so it can be restored after this
                            // batch, because the timeout retries below overwrite the global
                            // setting.
                            int originalTimeout = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout);
                            int newTimeout = originalTimeout;
                            while (!success && !progress.isCancel() && retryCount < maxRetries) {
                                try {
                                    logger.info("downloading " + highWaterMarkEntry.getKey());
                                    markStart();
                                    NoticeResponseWrapper response = service.getNotices(highWaterMarkEntry.getKey(), highWaterMark, limitPerRequest, employerReference);
                                    markFinish();
                                    progress.setState(NoticeWebServiceProgress.State.DOWNLOAD);
                                    logger.info("downloaded " + response.getNoOfItems() + " notices. more=" + response.isMoreData());
                                    progress.setText("Downloaded " + response.getNoOfItems() + " " +
                                            response.getNoticeType() + " notices. Processing...");
                                    moreData = response.isMoreData();
                                    highWaterMark = response.getHighWaterMark();
                                    // If cancel arrives while a request is in flight, that batch
                                    // is neither processed nor counted. success stays false, so
                                    // the retry loop then ends through its cancel check.
                                    if (!progress.isCancel()) {
                                        processor.processNoticeResponse(profileId, response, actionDate);
                                        // Counted only after processing returns, so the tracker
                                        // and progress totals reflect processed items. Going past
                                        // the initial count throws here.
                                        tracker.get(highWaterMarkEntry.getKey()).incrementCurrentNumberRetrieved(response.getNoOfItems());
                                        success = true;
                                    }
                                    progress.setText("Processed " + response.getNoOfItems() + " " +
                                            response.getNoticeType() + " notices. Downloading...");
                                    //wait the configured time between successful requests
                                    long wakeTime = System.currentTimeMillis() + (moreData ? timeBetweenMaxSuccess : timeBetweenSuccess);
                                    // A response that reports more data waits
                                    // timeBetweenMaxSuccess; the last batch waits
                                    // timeBetweenSuccess. The 500 ms slices let a cancel cut the
                                    // wait short.
                                    while (!progress.isCancel() && wakeTime > System.currentTimeMillis()) {
                                        Thread.sleep(500);
                                    }
                                } catch (WebServiceException e) {
                                    markFinish(true);
                                    progress.setState(NoticeWebServiceProgress.State.DOWNLOAD_ERROR);
                                    //check if this an error that requires a retry... if not throw which will cause complete failure
                                    if (e.isRetryable()) {
                                        progress.setText("Error downloading " + highWaterMarkEntry.getKey() +
                                                " from web service. Retrying...");

                                        retryCount++;
                                        logger.error("error connecting retrying (" + retryCount + ")", e);
                                        if (retryCount >= maxRetries) {
                                            // Puts the global timeout back before rethrowing, so
                                            // an increased value does not outlast this run.
                                            ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout, String.valueOf(originalTimeout));

                                            progress.setText("Error downloading " + highWaterMarkEntry.getKey() +
                                                    " from web service.");
                                            logger.error("max retries reached", e);
                                            throw e;
                                        } else {
                                            // Adjustment starts only when a timeout is the second
                                            // or later retryable failure of this batch. First the
                                            // batch size drops to downloadLimitOnTimeout; once it
                                            // is already that size, each later timeout doubles the
                                            // timeout. For example, with the limit already 100 and
                                            // a 30000 ms timeout, retry 2 sets 60000 ms. With
                                            // maxRetries at 3, only retry 2 can adjust, because
                                            // retry 3 throws.
                                            if (e.isTimeout() && retryCount>1){
                                                if(limitPerRequest == downloadLimitOnTimeout) {
                                                    newTimeout = 2 * newTimeout;
                                                    progress.setText("The connection to the HMRC DPS timed out. Retrying with a larger timeout value. Please wait...");
                                                    logger.info("Increasing timeout value to " + newTimeout + " milliSeconds.");
                                                    ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout, String.valueOf(newTimeout));
                                                }
                                                else {
                                                    logger.info("timeout limiting requests to " + downloadLimitOnTimeout);
                                                    limitPerRequest = downloadLimitOnTimeout;
                                                }
                                            }
                                            //sleep caused by error
                                            long wakeTime = System.currentTimeMillis() + timeBetweenRetries;
                                            while (!progress.isCancel() && wakeTime > System.currentTimeMillis()) {
                                                Thread.sleep(500);
                                            }
                                        }
                                    }
                                     else {
                                        ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout, String.valueOf(originalTimeout));
                                        progress.setText("Error downloading " + highWaterMarkEntry.getKey() +
                                                " from web service.");
                                        throw e;
                                    }
                                }
                            }
                            // Restores the configured timeout after every batch's retry loop,
                            // including one that ended through cancel.
                            ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout, String.valueOf(originalTimeout));
                        }
                    } else {
                        logger.info("count is 0 for "+highWaterMarkEntry.getKey() +" skipped download");
                    }
                }
            }
            // A cancel from either phase arrives here. Otherwise the run is COMPLETE, and the
            // message depends on the progress object's running retrieved total.
            if(progress.isCancel()) {
                progress.setText("Download cancelled");
                progress.setCanceled(true);
                logger.info("cancel operation requested by the user has been completed");
            } else {
                if ( progress.getCurrentRetrieved() == 0) {
                    progress.setText("There are no new notices.");
                } else {
                    progress.setText("Download complete. "+progress.getCurrentRetrieved()+" new notices downloaded.");
                }
                progress.setState(NoticeWebServiceProgress.State.COMPLETE);
            }
        } catch(WebServiceException e) {
            progress.setState(NoticeWebServiceProgress.State.ERROR);
            logger.info("web service error",e);
            progress.setException(e);
        } catch(NoticeResponseProcessException e) {
            progress.setState(NoticeWebServiceProgress.State.ERROR);
            logger.info("web service response processing error",e);
            progress.setException(e);
        } catch(Exception e) {
            progress.setState(NoticeWebServiceProgress.State.ERROR);
            logger.info("web service response processing error",e);

            progress.setException(new WebServiceException(e,"unknown exception in webservice supervisor"));
        }
        logger.info("total time "+(System.currentTimeMillis()-startTime)+"ms");
    }

    /**
     * The error flag only changes the log wording; both overloads log the time since the last
     * markStart.
     */
    private void markFinish(boolean error) {
        logger.info(""+(System.currentTimeMillis()-requestMadeAt)+"ms for request until error");
    }

    private void markFinish() {
        logger.info(""+(System.currentTimeMillis()-requestMadeAt)+"ms for request");
    }

    private void markStart() {
        requestMadeAt = System.currentTimeMillis();
    }

    /**
     * Thread entry point used by startDownload in non-blocking mode.
     */
    @Override
    public void run() {
        execute();
    }
}
