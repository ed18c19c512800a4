/*
 * Periodically refreshes the configuration of lazily loaded ad positions, downloads their files
 * and end cards, and announces each position once it can be used. update() is throttled by a call
 * counter and an in-progress flag. On a worker thread it requests config for the lazy position
 * ids, and the cache's returned lists split positions into deleted, already cached and
 * to-download. Position and end-card downloads run concurrently and report into two shared status
 * maps. onDownloaded and checkPosResult announce a position to all web views and the media
 * listener only when its own file and any end card it depends on have succeeded.
 */
package com.talrinix.sdk.core.delaypos;

import com.talrinix.sdk.DelayPositionStatusListener;
import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.OnResDownload;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.helper.PositionConfigHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.web.EcWebView;
import com.talrinix.sdk.web.WvManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder-based singleton, so every caller shares one set of counters, one flag and one pair of
 * status maps.
 */
public class DelayPositionUpdate {
    private static final String LOG_TAG = DelayPositionUpdate.class.getSimpleName();
    //提供给web层,pos更新状态,new更新，delete删除
    public final static String kNew = "new";
    public final static String kDelete = "delete";

    //时间单位秒
    private static final int kUnitSec = 30;

    /**
     * Told onReady(id) only after the web views have been sent the 'new' message; when null, only
     * web views hear about ready positions.
     */
    private DelayPositionStatusListener.PositionUpdateListener mListener;
    /**
     * Blocks overlapping rounds and is cleared on every path that ends a round. Calls made while
     * it is set return before isReady, so they do not advance the throttle counter.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    //更新间隔时间(秒)
    private int rsc = kUnitSec;
    //最大计数次数
    private long rmaxCnt = 0;
    //请求次数
    private long rcnt = 0;
    private Map<Integer, Pos> initPosMap;
    private boolean isFirst = true;
    //需要补充更新的pos下载结果
    private Map<Integer, DownloadResult> posDownloadResult = new ConcurrentHashMap<>();
    //需要补充更新的ec下载结果
    private Map<Integer, DownloadResult> ecDownloadResult = new ConcurrentHashMap<>();
    /**
     * Current positions of the running round keyed by id, so checkPosResult can turn a status
     * entry back into its Pos; rebuilt at the start of each round.
     */
    private Map<Integer, Pos> posMap = new ConcurrentHashMap<>();

    /**
     * With the default rsc of 30, rmaxCnt = ceil(30/30) = 1, so every call after the first passes
     * isReady.
     */
    private DelayPositionUpdate() {
        rmaxCnt = (int) Math.ceil((double) rsc / kUnitSec);
    }

    private static final class DelayPositionUpdateHolder {
        private static final DelayPositionUpdate INSTANCE = new DelayPositionUpdate();
    }

    public static DelayPositionUpdate getInstance() {
        return DelayPositionUpdateHolder.INSTANCE;
    }

    public void setListener(DelayPositionStatusListener.PositionUpdateListener listener) {
        this.mListener = listener;
    }

    /**
     * Turns the interval into a count of update() calls, each assumed to be kUnitSec apart: 90
     * gives 3 and 100 gives 4. rcnt is not reset, so the new count applies from the next check.
     */
    public void setRsc(int rsc) {
        this.rsc = rsc;
        rmaxCnt = (int) Math.ceil((double) rsc / kUnitSec);
    }

    public void update() {
        if (updating.get()) {
            DeveloperLog.LogD(LOG_TAG, "lazy position is updating");
            return;
        }

        if (!isReady()) {
            DeveloperLog.LogD(LOG_TAG, "lazy position update not ready");
            return;
        }

        // Set before the worker is queued, so a call arriving in the meantime sees the round as
        // already running.
        updating.set(true);
        // Built once, skipping null entries; if nothing remains it is left null and rebuilt on a
        // later round.
        if (initPosMap == null) {
            Config config = DataCache.getInstance().getFromMem("Config", Config.class);
            if (config.getPos() != null && !config.getPos().isEmpty()) {
                initPosMap = new ConcurrentHashMap<>();
                for (Pos pos : config.getPos()) {
                    if (pos != null) {
                        initPosMap.put(pos.getId(), pos);
                    }
                }

                if (initPosMap.isEmpty()) {
                    initPosMap = null;
                }
            }
        }

        // The lazy id list is read on the worker thread, and an empty or missing list ends the
        // round at once.
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Config config = DataCache.getInstance().getFromMem("Config", Config.class);
                Collection<Integer> posId = config.getLazyPos();
                if (posId == null || posId.isEmpty()) {
                    updating.set(false);
                } else {
                    updateLazyPosConfig(posId);
                }
            }
        });
    }

    /**
     * 判断是否需要更新
     */
    private boolean isReady() {
        // The first call passes without touching the counter.
        if (isFirst) {
            isFirst = false;
            return true;
        }

        // With rmaxCnt 3, the next two calls return false (rcnt 1, then 2), and the third resets
        // rcnt to 0 and returns true.
        rcnt++;
        if (rcnt < rmaxCnt) {
            return false;
        }

        rcnt = 0;
        return true;
    }

    /**
     * 更新lazy pos id 列表
     */
    private void updateLazyPosConfig(Collection<Integer> posIds) {
        // Each callback branch that does not start downloads must clear the updating flag itself,
        // or no later round can run.
        PositionConfigHelper.config(posIds, new PositionConfigHelper.PosConfigCallback() {
            @Override
            public void onConfig(Config config) {
                // Deleted positions are announced with 'delete' and already cached ones with
                // 'new'; only the two download lists start transfers.
                LazyConfig lazyConfig = DelayPositionDownloadCache.getInstance().update(config);
                if (!lazyConfig.getDeletePos().isEmpty()) {
                    onPosDelete(lazyConfig.getDeletePos());
                }

                if (!lazyConfig.getCachedPos().isEmpty()) {
                    onPosCached(lazyConfig.getCachedPos());
                }

                if (lazyConfig.getDownloadPos().isEmpty()
                        && lazyConfig.getDownloadEc().isEmpty()) {
                    updating.set(false);
                    DeveloperLog.LogD(LOG_TAG, "no position or endcard should be update");
                } else {
                    updatePosition(lazyConfig, config.getRetries());
                }
            }

            @Override
            public void onError(String error) {
                updating.set(false);
                LrHelper.reportSdkException(null, error, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                DeveloperLog.LogE(LOG_TAG, "lazy config request error, " + error);
            }
        });
    }

    private void updatePosition(LazyConfig config, List<Integer> retries) {
        // All three maps are reset before any download starts, so callbacks in this round never
        // see entries from the previous one.
        posMap.clear();

        for (Pos pos : config.getCurrentPos()) {
            posMap.put(pos.getId(), pos);
        }

        posDownloadResult.clear();

        for (Pos pos : config.getCurrentPos()) {
            // Every current position starts as UNKNOEW, not just downloaded ones; positions
            // sharing a crid with a downloaded one are resolved through that download.
            posDownloadResult.put(pos.getId(), DownloadResult.UNKNOEW);
        }

        ecDownloadResult.clear();

        for (EndCard ec : config.getDownloadEc()) {
            // Only end cards being downloaded are tracked; a position whose end card is absent
            // from this map treats it as available.
            ecDownloadResult.put(ec.getId(), DownloadResult.UNKNOEW);
        }

        for (Pos pos : config.getDownloadPos()) {
            downloadPosition(config.getCurrentPos(), pos, retries);
        }

        for (EndCard ec : config.getDownloadEc()) {
            downloadEndcard(ec, retries);
        }
    }

    /**
     * A failure is recorded as FAIL at once, but SUCCESS is recorded only after the end-card web
     * view finishes initialising, so waiting positions are released no earlier than that.
     */
    private void downloadEndcard(final EndCard endCard, final List<Integer> retries) {
        DeveloperLog.LogD(LOG_TAG, String.format("download endcard[%d] start", endCard.getId()));
        AssetsManager.getInstance().download(endCard, retries, new OnResDownload() {
            @Override
            public void onDownLoadResult(boolean ret, int rid) {
                if (!ret) {
                    // The status is written before onDownloaded so that its completion check sees
                    // the new value.
                    ecDownloadResult.put(endCard.getId(), DownloadResult.FAIL);
                    onDownloaded(null, endCard.getId(), false);
                } else {
                    EcWebView.getInstance().init(BTUtil.getApplication(), endCard.getId(), new EcWebView.InitCallBack() {
                        @Override
                        public void onFinish() {
                            ecDownloadResult.put(endCard.getId(), DownloadResult.SUCCESS);
                            onDownloaded(null, endCard.getId(), true);
                        }
                    });
                }

                DeveloperLog.LogD(LOG_TAG, String.format("download endcard[%d] end", endCard.getId()));
            }
        });
    }

    private void downloadPosition(final List<Pos> curPosList, final Pos pos, List<Integer> retries) {
        DeveloperLog.LogD(LOG_TAG, String.format("download position[%d] start", pos.getId()));
        // Only type 0 positions whose URL ends in .zip, ignoring case, are fetched; anything else
        // gets mime type 'unknow' and counts as downloaded at once.
        if (pos.getType() != 0 || !pos.getUrl().toLowerCase().endsWith(".zip")) {
            pos.setMimeType("unknow");
            updateSuccPos(curPosList, pos);
        } else {
            PosManager.getInstance().download(pos, retries, new OnResDownload() {
                @Override
                public void onDownLoadResult(boolean ret, int rid) {
                    DeveloperLog.LogD(LOG_TAG, String.format("download position[%d] %s ##1", pos.getId(), ret));
                    if (ret) {
                        updateSuccPos(curPosList, pos);
                    } else {
                        // Every current position of this crid shares the failed file.
                        for (Pos p : curPosList) {
                            // Marking the siblings FAIL keeps them from staying UNKNOEW, which
                            // would stop the round from completing.
                            if (pos.getCrid() == p.getCrid()) {
                                posDownloadResult.put(p.getId(), DownloadResult.FAIL);
                            }
                        }
                        onDownloaded(pos, pos.getEcid(), false);
                    }

                    DeveloperLog.LogD(LOG_TAG, String.format("download position[%d] end", pos.getId()));
                }
            });
        }
    }

    /**
     * A single download serves all current positions with the same crid. Each sibling takes the
     * file and mime type, is stored and is reported in turn.
     */
    private void updateSuccPos(final List<Pos> curPosList, final Pos pos) {
        DelayPositionDownloadCache.getInstance().updateCreative(pos);
        DelayPositionDownloadCache.getInstance().updatePos(pos);

        onDownloaded(pos, pos.getEcid(), true);

        for (Pos p : curPosList) {
            if (pos.getCrid() == p.getCrid() && pos.getId() != p.getId()) {
                p.setMimeType(pos.getMimeType());
                p.setFile(pos.getFile());
                DelayPositionDownloadCache.getInstance().updatePos(p);
                onDownloaded(p, pos.getEcid(), true);
            }
        }
    }

    /**
     * Receives a Pos for position results and null for end-card results. Example: position 5 needs
     * end card 12 (ecType 0, ecid 12). If 5 finishes while 12 is UNKNOEW, it is parked as SUCCESS.
     * When 12 later succeeds, the null branch runs checkPosResult, which announces 5 and marks it
     * SENDED.
     */
    private void onDownloaded(Pos pos, int ecid, boolean ret) {
        DeveloperLog.LogD(LOG_TAG, String.format("onDownloaded[%d] start", pos != null ? pos.getId() : ecid));
        if (pos != null) {
            if (ret) {
                // An end card gates the position only when ecType is 0 and ecid is positive, and
                // only if that card is tracked this round and has not yet succeeded.
                boolean ecDone = ((pos.getEcType() == 0) && (pos.getEcid() > 0)
                        ? !ecDownloadResult.containsKey(pos.getEcid())
                        || ecDownloadResult.get(pos.getEcid()) == DownloadResult.SUCCESS : true);
                //是否全部素材下载完成
                if (ecDone) {
                    onReady(pos);
                    DelayPositionDownloadCache.getInstance().addCachedPos(pos.getId());
                    posDownloadResult.put(pos.getId(), DownloadResult.SENDED);
                } else {
                    posDownloadResult.put(pos.getId(), DownloadResult.SUCCESS);
                }
            } else {
                posDownloadResult.put(pos.getId(), DownloadResult.FAIL);
            }
        } else {
            // An end-card result may release positions parked as SUCCESS.
            checkPosResult();
        }

        DeveloperLog.LogD(LOG_TAG, String.format("onDownloaded[%d] end", pos != null ? pos.getId() : ecid));
        //endcard和position全部完成
        boolean ecDone = !ecDownloadResult.values().contains(DownloadResult.UNKNOEW);
        boolean posDone = !posDownloadResult.values().contains(DownloadResult.UNKNOEW);
        if (posDone && ecDone) {
            checkPosResult();
            updating.set(false);
            DeveloperLog.LogD(LOG_TAG, "all position and endcard download finished");
        }
    }

    private void checkPosResult() {
        // Only SUCCESS entries are considered, so SENDED positions are never announced twice and
        // FAIL ones never are.
        for (Map.Entry<Integer, DownloadResult> entry : posDownloadResult.entrySet()) {
            if (entry.getValue() != DownloadResult.SUCCESS) {
                continue;
            }

            Pos pos = posMap.get(entry.getKey());
            boolean ecReady = (pos.getEcType() == 0) && (pos.getEcid() > 0)
                    ? !ecDownloadResult.containsKey(pos.getEcid())
                    || ecDownloadResult.get(pos.getEcid()) == DownloadResult.SUCCESS : true;
            if (ecReady) {
                //文件更新完成，回调给web层，在告知媒体层
                this.onReady(pos);
                DelayPositionDownloadCache.getInstance().addCachedPos(pos.getId());
                posDownloadResult.put(pos.getId(), DownloadResult.SENDED);
            }
        }
    }

    private void onReady(Pos pos) {
        // A null pos is ignored.
        if (pos == null) {
            return;
        }

        DeveloperLog.LogD(LOG_TAG, String.format("onReady %d start", pos.getId()));

        //回调给web层
        List<Pos> posList = Arrays.asList(pos);
        postPosReadyMessage(posList, kNew);
        //告知媒体层
        if (mListener != null) {
            mListener.onReady(pos.getId());
        }

        DeveloperLog.LogD(LOG_TAG, String.format("onReady %d end", pos.getId()));
    }

    private void onPosDelete(List<Pos> posList) {
        if (posList.isEmpty()) {
            return;
        }
        //回调给web层
        postPosReadyMessage(posList, kDelete);
    }

    private void onPosCached(List<Pos> posList) {
        if (posList.isEmpty()) {
            return;
        }
        postPosReadyMessage(posList, kNew);
    }

    /**
     * Per-item status within one round. For a position, SUCCESS means its file is ready but it
     * still waits on its end card.
     */
    enum DownloadResult {
        UNKNOEW,//未下载
        SUCCESS,//下载成功
        FAIL,//下载失败
        SENDED,//已通告
    }

    private void postPosReadyMessage(List<Pos> posList, String states) {
        String msg = buildPosReadyMessage(posList, "wv.posReady", states);
        // A null message means building failed and was already reported, so nothing is posted.
        if (msg != null) {
            postPosReadyMessage(msg);
        }
    }

    private void postPosReadyMessage(String msg) {
        WvManager.getInstance().postMessageToAllWv(msg);
    }

    /**
     * 构造提供给web的消息格式
     *
     * @param type    wv.posReady
     */
    public static String buildPosReadyMessage(List<Pos> posList, String type, String states) {
        // Builds a JSON object with type, srcType 'sdk', the given states and one pos entry per
        // position, then turns it into a script; any exception is reported and yields null.
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("srcType", "sdk");
            json.put("states", states);
            json.put("pos", buildLazyPosJson(posList));
            return WebViewUtils.buildScript(json);
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.getMessage(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

        return null;
    }

    /**
     * An exception from any single position aborts the whole message.
     */
    private static JSONArray buildLazyPosJson(List<Pos> posList) throws Exception {
        JSONArray array = new JSONArray();
        for (Pos pos : posList) {
            array.put(RequestBuilder.buildLazyPositionJson(pos));
        }

        return array;
    }
}
