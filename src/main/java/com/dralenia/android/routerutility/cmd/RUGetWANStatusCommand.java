/*
 * Chooses how to fetch WAN status from the firmware version and product type, and reports every
 * path as one map from priority to WANs. Firmware 8.0.0 or later uses RUGetWANConnectionCommand
 * and passes on only its priority map. Older Balance firmware uses RUGetBalanceWANStatusCommand,
 * puts every kept WAN under priority 1, and may make one follow-up modem-details call. Older MAX
 * firmware uses RUGetMAXWANStatusCommand and inserts a starter call when the router asks for one.
 * Any other product on older firmware fails with UNKNOWN_ERROR.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.collection.ArrayMap;

import com.android.volley.RequestQueue;
import com.dralenia.android.routerutility.entity.data.ModemDetails;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.entity.data.WANStatus;

import java.util.ArrayList;
import java.util.List;

public class RUGetWANStatusCommand extends RUBaseCommand {
    static void request(RequestQueue requestQueue, Object tag, String routerAddress, SystemDetails.ProductType productType, SystemDetails.Version firmwareVersion, final OnGetWANStatusListener listener) {
        // A null firmware version takes the older, per-product path.
        if (firmwareVersion != null && firmwareVersion.greaterOrEqualTo(8, 0, 0)) {
            RUGetWANConnectionCommand.request(requestQueue, tag, routerAddress, productType, firmwareVersion, new RUGetWANConnectionCommand.Listener() {
                @Override
                public void onSuccess(List<WANStatus> wanStatusList, ArrayMap<Integer, ArrayList<WANStatus>> wanStatusListByPriority) {
                    listener.onSuccess(wanStatusListByPriority);
                }

                @Override
                public void onFailed(ResponseCode responseCode) {
                    listener.onFailed(responseCode);
                }
            });
        } else {
            switch (productType) {
                case Balance: {
                    RUGetBalanceWANStatusCommand.request(requestQueue, tag, routerAddress, new RUGetBalanceWANStatusCommand.OnRequestListener() {
                        @Override
                        public void onSuccess(List<WANStatus> wanStatusList) {
                            ArrayList<WANStatus> editedWANStatusList = new ArrayList<>();
                            WANStatus pluggedModemWANStatus = null;
                            for (WANStatus wanStatus : wanStatusList) {
                                // Only WANs that are enabled or scheduled off are kept. If several
                                // of them are modems with a LED other than EMPTY, the last one
                                // wins and is the only one whose details are fetched.
                                if (wanStatus.isEnabled() || wanStatus.isScheduledOff()) {
                                    if (wanStatus.getType() == WANStatus.Type.MODEM && wanStatus.getLed() != WANStatus.LED.EMPTY) {
                                        pluggedModemWANStatus = wanStatus;
                                    }
                                    editedWANStatusList.add(wanStatus);
                                }
                            }

                            final ArrayMap<Integer, ArrayList<WANStatus>> priorityWANStatusListMap = new ArrayMap<>();
                            // This path has no priority data, so every kept WAN goes into bucket
                            // 1.
                            priorityWANStatusListMap.put(1, editedWANStatusList);

                            if (pluggedModemWANStatus != null) {
                                final WANStatus editedWANStatus = pluggedModemWANStatus;
                                // The map is already filled before this call, so on success the
                                // details are attached to a WAN object that is already in it. A
                                // failure of this extra call still reports success, just without
                                // modem details.
                                RUGetBalanceModemDetailsCommand.request(requestQueue, tag, routerAddress, pluggedModemWANStatus.getId(), new RUGetBalanceModemDetailsCommand.OnRequestListener() {
                                    @Override
                                    public void onSuccess(ModemDetails modemDetails) {
                                        editedWANStatus.setModemDetails(modemDetails);
                                        listener.onSuccess(priorityWANStatusListMap);
                                    }

                                    @Override
                                    public void onFailed(ResponseCode responseCode) {
                                        listener.onSuccess(priorityWANStatusListMap);
                                    }
                                });
                            } else {
                                listener.onSuccess(priorityWANStatusListMap);
                            }
                        }

                        @Override
                        public void onFailed(ResponseCode responseCode) {
                            listener.onFailed(responseCode);
                        }
                    });
                    break;
                }
                case MAX: {
                    final RUGetMAXWANStatusCommand.OnRequestListener onRequest = new RUGetMAXWANStatusCommand.OnRequestListener() {
                        // hasSendRequest becomes true once a status request has been sent.
                        // hasRequestedStarted records that a starter call has been made.
                        boolean hasSendRequest = false;
                        boolean hasRequestedStarted = false;

                        @Override
                        public void onSuccess(ArrayMap<Integer, ArrayList<WANStatus>> wanStatusListGroupByPriority) {
                            listener.onSuccess(wanStatusListGroupByPriority);
                        }

                        @Override
                        public void onFailed(ResponseCode responseCode) {
                            // Before any status request exists, onFailed acts only as the trigger
                            // to send one. After that, every failure goes straight to the caller.
                            if (hasSendRequest) {
                                listener.onFailed(responseCode);
                            } else {
                                sendWanStatusRequest();
                            }
                        }

                        @Override
                        public void onRequireStarter() {
                            // A second starter demand, after a starter call has been made, reports
                            // UNKNOWN_ERROR and ends the request.
                            if (hasRequestedStarted) {
                                listener.onFailed(ResponseCode.UNKNOWN_ERROR);
                                return;
                            }
                            hasRequestedStarted = true;
                            // When the starter succeeds, the status request is sent again through
                            // this same listener. For example: status, then a starter demand, then
                            // a successful starter, then status again, then onSuccess to the
                            // caller.
                            RUGetMAXWANStatusCommand.requestStarter(requestQueue, tag, routerAddress, new RUBaseCommand.OnRequestListener() {
                                @Override
                                public void onSuccess() {
                                    sendWanStatusRequest();
                                }

                                @Override
                                public void onFailed(ResponseCode responseCode) {
                                    hasRequestedStarted = false;
                                    listener.onFailed(responseCode);
                                }
                            });
                        }

                        private void sendWanStatusRequest() {
                            hasSendRequest = true;
                            // Passing this routes the MAX command's results, including further
                            // starter demands, back into the same flags.
                            RUGetMAXWANStatusCommand.request(requestQueue, tag, routerAddress, this);
                        }
                    };
                    // make first request
                    onRequest.onFailed(ResponseCode.OK);
                    break;
                }
                default:
                    // Products other than Balance and MAX have no status path on firmware older
                    // than 8.0.0.
                    listener.onFailed(ResponseCode.UNKNOWN_ERROR);
                    break;
            }
        }
    }

    public interface OnGetWANStatusListener {
        void onSuccess(ArrayMap<Integer, ArrayList<WANStatus>> wanStatusListByPriority);

        void onFailed(ResponseCode responseCode);
    }
}
