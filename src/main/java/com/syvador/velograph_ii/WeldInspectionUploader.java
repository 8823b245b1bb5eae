package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Точка входа автовыгрузки контроля шва на сервер.
 *
 * Поток:
 *   1) {@link #enqueueUpload} собирает JSON-пакет и сохраняет его черновиком;
 *   2) {@link WeldUploadScheduler#enqueue} ставит доставку в WorkManager.
 *
 * Сборка — функции {@link WeldInspectionPayloadBuilder}; постановка в очередь —
 * {@link WeldUploadScheduler}.
 */
public final class WeldInspectionUploader {

    private static final String TAG = "WELD_UPLOAD";

    private WeldInspectionUploader() {
    }

    /**
     * Собирает JSON для {@code props}/{@code session}, сохраняет черновик
     * и ставит доставку в очередь WorkManager.
     *
     * @return attemptId черновика, либо null при пустых context/props или ошибке.
     */
    public static String enqueueUpload(Context context,
                                       WeldDefectSession session,
                                       EhogramProperties props,
                                       String deviceModel,
                                       String deviceSerial,
                                       String appVersion) {
        // Nothing is saved or enqueued when context or props is null.
        if (context == null || props == null) {
            Log.w(TAG, "enqueueUpload: пустой context/props");
            return null;
        }
        try {
            JSONObject packet = WeldInspectionPayloadBuilder.build(session, props,
                    deviceModel, deviceSerial, appVersion);
            // A fresh id is made on every call, so sending the same record twice yields two drafts
            // and two separate uploads.
            String attemptId = UUID.randomUUID().toString();
            // The draft is stored first because the worker receives only the attemptId. If
            // enqueueing throws, the draft stays and null is returned.
            new WeldInspectionDraftStorage(context).saveDraft(attemptId, packet);
            WeldUploadScheduler.enqueue(context, attemptId);
            Log.i(TAG, "Постановка отправки контроля шва attemptId=" + attemptId
                    + " defects=" + (session != null ? session.size() : 0));
            return attemptId;
        } catch (Exception e) {
            Log.e(TAG, "enqueueUpload error", e);
            return null;
        }
    }

    /**
     * Самопроверка ядра: туда-обратно геометрия + пересборка полного пакета.
     *
     * @return true, если ядро собирает и эхо геометрии сошлось.
     */
    public static boolean selfTest(EhogramProperties props) {
        if (props == null) return false;
        // Unlike enqueueUpload, builder exceptions are not caught here and reach the caller.
        boolean geomOk = WeldInspectionPayloadBuilder.verifyRoundTrip(props);
        if (!geomOk) return false;
        // A null session gives passed=true and an empty defects array, and the null model
        // exercises the fallback.
        JSONObject packet = WeldInspectionPayloadBuilder.build(null, props, null, "TEST-0001", null);
        boolean shapeOk = WeldInspectionPayloadBuilder.SCHEMA.equals(packet.optString("schema", null))
                && packet.optString("createdAt", "").length() > 0
                && packet.optJSONObject("device") != null
                && packet.optJSONObject("device").optString("model", "").trim().length() > 0
                && packet.optJSONObject("result") != null
                && packet.optJSONObject("result").has("passed")
                && packet.optJSONObject("result").opt("passed") instanceof Boolean
                && packet.optJSONObject("findings") != null
                && packet.optJSONObject("findings").optJSONArray("defects") != null;
        return shapeOk;
    }
}
