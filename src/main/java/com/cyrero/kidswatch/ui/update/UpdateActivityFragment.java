/*
 * Runs the watch update screen. It checks for a new watch version, starts, pauses or resumes the
 * watch download through WatchUpdateManager, and polls download progress every 8 seconds until the
 * watch reports 100. Every state change goes through updateStatus, which records mStatus and
 * redraws the button, status line, notes and prompt. onClickedProgressBtn reads mStatus to choose
 * the next action. When the activity intent carries an UpdateDeviceBean with a kid id, a
 * forced-update dialog leads to checkWatchNewVersionByForce instead of the normal check. A fresh
 * download may first open DataPrivacyActivity, whose result either starts the upgrade or finishes
 * all activities.
 */
package com.cyrero.kidswatch.ui.update;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.AppManager;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUpgradeStatusResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVersionResponse;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;
import com.cyrero.kidswatch.view.TextProgressbar;
import com.cyrero.kidswatch.type.Constants;
import com.example.commondataprivacy.dataPrivacy.DataPrivacyActivity;

public class UpdateActivityFragment extends Fragment
{
    private final static String TAG = "UpdateFragment";

    /**
     * Screen states held in mStatus. updateStatus maps each one to button text and view
     * visibility, and onClickedProgressBtn maps it to the action a tap performs.
     */
    private final static int STATUS_NORMAL = 0;
    private final static int STATUS_CHECKING = 1;
    private final static int STATUS_DOWNLOADING = 2;
    private final static int STATUS_DOWNLOADED = 3;
    private final static int STATUS_CHECK_FAILED = 4;
    private final static int STATUS_DOWNLOAD_FAILED = 5;
    private final static int STATUS_DOWNLOAD_PAUSE = 6;


    /**
     * Read from the NEED_FORCE_UPDATE extra. If it is null or has no kid id, the visit is a normal
     * one and no forced dialog appears.
     */
    private UpdateDeviceBean updateDeviceBean;

    private ImageView mPortrait;
    private TextView mStatusTv;
    private TextView mPromptTv;
    private TextView mInformation;
    private ImageView mCheckImage;
    private TextView mCheckText;
    private TextProgressbar mProgressBtn;


    /**
     * Last download percentage reported by the watch. updateStatus builds its text from this
     * field, so it must be set before the state switch. A negative server value is stored negated,
     * so -40 is shown as 40.
     */
    private int mUpgradeStatus = 0;

    /**
     * Read only inside the check callbacks, so it affects any check whose response arrives after
     * it is set. When true, a found version upgrades at once. An existing status resumes without
     * the privacy screen, and an empty status asks for consent first.
     */
    private boolean mblStartDownload = false;
    /**
     * Loaded once for the current kid when the fragment is constructed. Both tap handlers toggle
     * it, save it with setAutoCheck and redraw the checkbox.
     */
    private boolean mblAutoCheck = WatchUpdateManager.isAutoCheck(DataManager.getInstance().getCurrentKidId());

    private int mStatus = STATUS_NORMAL;

    /**
     * Schedules the delayed progress polls. It is created with the fragment, so it posts to the
     * thread that constructed it.
     */
    private Handler mRefreshHandler = new Handler();

    /**
     * Null until startGetUpdateStatus first needs it. stopRefreshUpdateStatus checks for null
     * before cancelling.
     */
    private Runnable mRefreshRunable;

    /**
     * Takes effect only for check responses that arrive after this call, because the flag is read
     * in doSuccess and not when the request is sent.
     */
    public void setStartDownload(boolean blStartDownload)
    {
        this.mblStartDownload = blStartDownload;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_watch_update, container, false);
        // The extra is absent on a normal launch, which leaves updateDeviceBean null and takes the
        // non-forced branch below.
        updateDeviceBean = getActivity().getIntent().getParcelableExtra("NEED_FORCE_UPDATE");
        mPortrait = view.findViewById(R.id.watch_update_image);
        // Loads the current kid's picture as a bitmap, with default_portrait shown while loading
        // and on error.
        CommonUtil.loadImageByGlide(getContext(), CommonUtil.getKidProfile(DataManager.getInstance().getCurrentKidInfo()))
                .asBitmap()
                .placeholder(R.drawable.default_portrait)
                .error(R.drawable.default_portrait)
                .into(mPortrait);

        mStatusTv = view.findViewById(R.id.watch_update_status);
        mInformation = view.findViewById(R.id.watch_update_desc);
        mPromptTv = view.findViewById(R.id.downloaded_prompt_tv);
        mCheckImage = view.findViewById(R.id.watch_update_auto_check);
        // The image and its label, set up below, share this toggle. Either tap flips the flag,
        // persists it for the current kid and redraws the mark.
        mCheckImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mblAutoCheck = !mblAutoCheck;
                WatchUpdateManager.setAutoCheck(mblAutoCheck, DataManager.getInstance().getCurrentKidId());
                setAutoChecked(mblAutoCheck);
            }
        });

        mCheckText = view.findViewById(R.id.watch_update_auto_desc);
        mCheckText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mblAutoCheck = !mblAutoCheck;
                WatchUpdateManager.setAutoCheck(mblAutoCheck, DataManager.getInstance().getCurrentKidId());
                setAutoChecked(mblAutoCheck);
            }
        });

        mProgressBtn = view.findViewById(R.id.watch_update_progress_btn);
        mProgressBtn.setTextSize(getContext().getResources().getDimension(R.dimen.text_size_small));
        mProgressBtn.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
        mProgressBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickedProgressBtn();
            }
        });


        // Draws the idle state before any network reply arrives, so the button starts with the
        // check-for-update text.
        updateStatus(STATUS_NORMAL);

        // Forced mode needs both a bean and a non-empty kid id. Otherwise a silent check runs,
        // where notify true suppresses the up-to-date toast.
        if(null != updateDeviceBean && !TextUtils.isEmpty(updateDeviceBean.getKid_id()))
        {
            if(!TextUtils.isEmpty(updateDeviceBean.getUpdate_status()))
            {
                // A negative stored status (a paused download) leaves the button enabled for
                // resuming. Zero or positive disables it during the forced flow.
                if (Integer.parseInt(updateDeviceBean.getUpdate_status()) < 0)
                {
                    mProgressBtn.setEnabled(true);
                }else
                {
                    mProgressBtn.setEnabled(false);
                }

                // Button 0 runs the forced check. Any other button finishes the activity.
                PromptDialog.getInstance(getContext()).showDownloadDialog(getString(R.string.watch_s_update), "", getString(
                        R.string.watch_force_update_prompt_red_hit), getString(R.string.watch_force_update_prompt_hit),
                        new PromptDialog.OnBtnClickedCallback()
                        {
                            @Override
                            public void onBtnClicked(int button)
                            {

                                if (button == 0)
                                {
                                    checkWatchNewVersionByForce();
                                } else
                                {
                                    getActivity().finish();
                                }
                            }
                        });
            }else
            {
                // Without a stored status the button stays disabled and the same forced dialog is
                // shown.
                mProgressBtn.setEnabled(false);

                PromptDialog.getInstance(getContext()).showDownloadDialog(getString(R.string.watch_s_update), "", getString(
                        R.string.watch_force_update_prompt_red_hit), getString(R.string.watch_force_update_prompt_hit),
                        new PromptDialog.OnBtnClickedCallback()
                        {
                            @Override
                            public void onBtnClicked(int button)
                            {

                                if (button == 0)
                                {
                                    checkWatchNewVersionByForce();
                                } else
                                {
                                    getActivity().finish();
                                }
                            }
                        });

            }

        }else
            checkWatchNewVersion(true);


        // Draws the checkbox from the value loaded at construction.
        setAutoChecked(mblAutoCheck);

        return view;
    }

    /**
     * toggle "Auto check" and "Check for Update" 的visibility
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Only admins see the auto-check controls and the action button. For them the downloading
        // prompt shows only while mStatus is STATUS_DOWNLOADING, and non-admins never see it.
        if(CommonUtil.isAdmin(getContext()))
        {
            mCheckImage.setVisibility(View.VISIBLE);
            mCheckText.setVisibility(View.VISIBLE);
            mProgressBtn.setVisibility(View.VISIBLE);

            mPromptTv.setVisibility(mStatus == STATUS_DOWNLOADING ? View.VISIBLE : View.GONE);
        }else
        {
            mCheckImage.setVisibility(View.GONE);
            mCheckText.setVisibility(View.GONE);
            mProgressBtn.setVisibility(View.GONE);

            mPromptTv.setVisibility(View.GONE);
        }
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");
    }



    private void setAutoChecked(boolean blChecked)
    {
        if (blChecked)
        {
            mCheckImage.setImageResource(R.drawable.marked);
        } else
        {
            mCheckImage.setImageResource(R.drawable.unmarked);
        }
    }


    /**
     * Forced variant of checkWatchNewVersion. It has no busy-state guard, finishes the activity if
     * the response arrives after detachment, and starts a fresh download without a confirm dialog.
     */
    private void checkWatchNewVersionByForce()
    {

        updateStatus(STATUS_CHECKING);

        WatchUpdateManager.getInstance().checkWatchNewVersion(UpdateActivityFragment.class.getSimpleName(), new WatchUpdateManager.WatchUpdateCallback()
        {
            @Override
            public void doSuccess(GetVersionResponse in)
            {
                // A response that arrives after the fragment left its activity closes that
                // activity instead of touching the views.
                if (!isAdded())
                {
                    if (getActivity() != null)
                    {
                        getActivity().finish();
                    }
                    return;
                }

                // When the config's isRussianCustomized flag is set, version notes are hidden and
                // the upgrade may go through promptUserRestartWatch.
                boolean russianCustomized = WatchSettingManager.getInstance().getWatchConfig().isRussianCustomized();
                boolean showVersionInfo = !russianCustomized;
                if (in.current_version != null)
                {
                    String strCurrentVersion = getString(R.string.current_version) + " " + in.current_version.sw;
                    mStatusTv.setText(strCurrentVersion);

                    if (showVersionInfo && in.current_version.desc != null && in.current_version.desc.trim().length() != 0)
                    {
                        String versionInfo = String.format("%s\n%s", getString(R.string.version_information), in.current_version.desc);
                        mInformation.setText(versionInfo);
                    } else
                    {
                        mInformation.setText("");
                    }
                }

                // This always equals the inverse of russianCustomized. So in each else branch
                // below, russianCustomized is true and only the sw >= 5 test decides the path. For
                // example, sw 6 shows the restart prompt and sw 4 upgrades directly.
                boolean upgradeWithPicName = !russianCustomized;
                if (in.new_version != null)
                {
                    if (mblStartDownload)
                    {
                        // A non-empty status means a download is already recorded, so the upgrade
                        // runs with showDataPrivacy false. An empty status is a fresh download and
                        // passes true, which opens the consent screen first.
                        if (in.status != null && !in.status.isEmpty())
                        {
                            if (upgradeWithPicName)
                            {
                                upgradeWatch(false, false);
                            } else
                            {
                                if (russianCustomized && in.current_version.sw >= 5)
                                {
                                    promptUserRestartWatch(false);
                                } else
                                {
                                    upgradeWatch(false, false);
                                }
                            }
                        } else
                        {
                            if (upgradeWithPicName)
                            {
                                upgradeWatch(false, true);
                            } else
                            {
                                if (russianCustomized && in.current_version.sw >= 5)
                                {
                                    promptUserRestartWatch(true);
                                } else
                                {
                                    upgradeWatch(false, true);
                                }
                            }
                        }
                    }else if (in.status == null || in.status.isEmpty())
                    {
                        Log.e(TAG, "current_version " + in.current_version.sw + " russian customized  " + russianCustomized);
                        if (upgradeWithPicName)
                        {
                            upgradeWatch(false, true);
                        } else
                        {
                            if (russianCustomized && in.current_version.sw >= 5)
                            {
                                promptUserRestartWatch(true);
                            } else
                            {
                                upgradeWatch(false, true);
                            }
                        }
                    }
                }

                // A status of 0 or more shows DOWNLOADING and starts the polling chain. A negative
                // status does one fetch without polling and shows PAUSE. For example, "35" polls
                // and "-35" pauses.
                if (in.status != null && !in.status.isEmpty())
                {
                    if (Integer.parseInt(in.status) >= 0)
                    {
                        updateStatus(STATUS_DOWNLOADING);
                        getUpdateStatus(true);
                    } else
                    {
                        getUpdateStatus(false);
                        Log.e(TAG, "Download Pause: checkWatchNewVersion return status " + in.status);
                        updateStatus(STATUS_DOWNLOAD_PAUSE);
                    }
                } else if (in.new_version == null)
                {
                    Log.i(TAG, "CHECK RESULT no new version");
                    updateStatus(STATUS_NORMAL);
                }
            }

            @Override
            public boolean doFail()
            {
                // Leaves the page in CHECK_FAILED, where a tap on the button runs
                // checkWatchNewVersion again.
                updateStatus(STATUS_CHECK_FAILED);
                return false;
            }
        });
    }
    /**
     * notify true (page open) keeps quiet when the watch is up to date. false (a user tap) shows
     * the up-to-date toast.
     */
    private void checkWatchNewVersion(boolean notify)
    {
        // A check already in flight is not repeated. During a download the call only restarts
        // polling instead of checking again.
        if (mStatus == STATUS_CHECKING)
        {
            return;
        } else if (mStatus == STATUS_DOWNLOADING)
        {
            getUpdateStatus(true);
            return;
        }

        // CHECKING is set before the request, so any further call stops at the guard above until a
        // callback changes mStatus.
        updateStatus(STATUS_CHECKING);

        WatchUpdateManager.getInstance().checkWatchNewVersion(UpdateActivityFragment.class.getSimpleName(), new WatchUpdateManager.WatchUpdateCallback()
        {
            @Override
            public void doSuccess(GetVersionResponse in)
            {
                // A response arriving after the fragment is detached is dropped without touching
                // the views.
                if (!isAdded())
                {
                    return;
                }

                boolean russianCustomized = WatchSettingManager.getInstance().getWatchConfig().isRussianCustomized();
                boolean showVersionInfo = !russianCustomized;
                if (in.current_version != null)
                {
                    String strCurrentVersion = getString(R.string.current_version) + " " + in.current_version.sw;
                    mStatusTv.setText(strCurrentVersion);

                    if (showVersionInfo && null != in.current_version.desc && 0 != in.current_version.desc.trim().length())
                    {
                        String versionInfo = String.format("%s\n%s", getString(R.string.version_information), in.current_version.desc);
                        mInformation.setText(versionInfo);
                    } else
                    {
                        mInformation.setText("");
                    }
                }

                boolean upgradeWithPicName = !russianCustomized;
                if (in.new_version != null)
                {
                    // Same upgrade decision as the forced check. A present status resumes without
                    // consent, and a fresh one asks for consent first.
                    if (mblStartDownload)
                    {
                        if (in.status != null && !in.status.isEmpty())
                        {
                            if (upgradeWithPicName)
                            {
                                upgradeWatch(false, false);
                            } else
                            {
                                if (russianCustomized && in.current_version.sw >= 5)
                                {
                                    promptUserRestartWatch(false);
                                } else
                                {
                                    upgradeWatch(false, false);
                                }
                            }
                        } else
                        {
                            if (upgradeWithPicName)
                            {
                                upgradeWatch(false, true);
                            } else
                            {
                                if (russianCustomized && in.current_version.sw >= 5)
                                {
                                    promptUserRestartWatch(true);
                                } else
                                {
                                    upgradeWatch(false, true);
                                }
                            }
                        }

                    } else if (in.status == null || in.status.isEmpty())
                    {
                        // Outside forced mode, a fresh download waits for the user to confirm. Any
                        // button other than 0 returns the page to its normal state.
                        PromptDialog.getInstance(getContext()).showDownloadDialog(getString(R.string.watch_s_update), getString(
                                R.string.new_watch_download_message), new PromptDialog.OnBtnClickedCallback()
                        {
                            @Override
                            public void onBtnClicked(int button)
                            {
                                if (button == 0)
                                {
                                    Log.e(TAG, "current_version " + in.current_version.sw + " russian customized  " + russianCustomized);
                                    if (upgradeWithPicName)
                                    {
                                        upgradeWatch(false, true);
                                    } else
                                    {
                                        if (russianCustomized && in.current_version.sw >= 5)
                                        {
                                            promptUserRestartWatch(true);
                                        } else
                                        {
                                            upgradeWatch(false, true);
                                        }
                                    }
                                } else
                                {
                                    updateStatus(STATUS_NORMAL);
                                }
                            }
                        });
                    }

                } else if (!notify)
                {
                    CommonUtil.showMessage(getContext(), getString(R.string.watch_is_up_to_date));
                }

                // Unlike the forced check, a negative status does not replace an ongoing download.
                // If mStatus is already DOWNLOADING, it stays.
                if (in.status != null && !in.status.isEmpty())
                {
                    if (Integer.parseInt(in.status) >= 0)
                    {
                        updateStatus(STATUS_DOWNLOADING);
                        getUpdateStatus(true);
                    } else if (mStatus != STATUS_DOWNLOADING)
                    {
                        getUpdateStatus(false);
                        Log.e(TAG, "Download Pause: checkWatchNewVersion return status " + in.status);
                        updateStatus(STATUS_DOWNLOAD_PAUSE);
                    }
                } else if (in.new_version == null)
                {
                    Log.i(TAG, "CHECK RESULT no new version");
                    updateStatus(STATUS_NORMAL);
                }
            }

            @Override
            public boolean doFail()
            {
                updateStatus(STATUS_CHECK_FAILED);
                return false;
            }
        });
    }

    /**
     * Shows a title-less dialog. Its confirm button dismisses it and then calls upgradeWatch with
     * showDataPrivacy passed through, so nothing starts until that tap.
     */
    private void promptUserRestartWatch(boolean showDataPrivacy)
    {
        final Dialog warningDialog = new Dialog(getContext());
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warningDialog.setContentView(R.layout.dialog_prompt_restart_watch);

        TextView confirm = warningDialog.findViewById(R.id.prompt_restart_watch_confirm);
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                warningDialog.dismiss();
                upgradeWatch(false, showDataPrivacy);
            }
        });

        warningDialog.show();
    }

    /**
     * Fetches download progress, which WatchUpdateManager stores and returns through
     * getStatusResponse. With blCycle true, every success below 100 and every failure schedules
     * another poll 8 seconds later. The chain therefore ends only at 100 or when
     * startGetUpdateStatus declines.
     */
    private void getUpdateStatus(boolean blCycle)
    {
        Log.d(TAG, "getUpdateStatus blCycle=" + blCycle);

        WatchUpdateManager.getInstance().getUpdateStatus(UpdateActivityFragment.class.getSimpleName(), new DataManagerCallback()
        {
            @Override
            public void doSuccess()
            {
                GetUpgradeStatusResponse resp = WatchUpdateManager.getInstance().getStatusResponse();

                boolean timeToRefreshData = false;

                if (resp.status != null && !resp.status.isEmpty())
                {
                    mUpgradeStatus = Integer.parseInt(resp.status);

                    // Positive progress is written into the forced-update bean and handed to
                    // KidsWatchApp.insertNeedUpdateDataList. Normal visits have no bean and skip
                    // this.
                    if (mUpgradeStatus > 0 && updateDeviceBean != null)
                    {
                        updateDeviceBean.setUpdate_status(mUpgradeStatus + "");
                        KidsWatchApp.insertNeedUpdateDataList(updateDeviceBean);
                    }

                    // 100 means done. timeToRefreshData stops the poll chain, and the DOWNLOADED
                    // state clears this kid's pending entry.
                    if (mUpgradeStatus == 100)
                    {
                        timeToRefreshData = true;
                        updateStatus(STATUS_DOWNLOADED);
                    } else if (mUpgradeStatus >= 0 && (mStatus == STATUS_CHECKING || mStatus == STATUS_DOWNLOADING))
                    {
                        mProgressBtn.setProgress(mUpgradeStatus);
                        updateStatus(STATUS_DOWNLOADING);
                    } else if (mUpgradeStatus < 0)
                    {
                        // Negated so the paused status line shows a positive number. For example,
                        // "-40" is displayed as 40%.
                        mUpgradeStatus = -mUpgradeStatus;
                        Log.e(TAG, "Download Pause: getUpdateStatus return status " + resp.status);
                        updateStatus(STATUS_DOWNLOAD_PAUSE);
                    }

                } else if (mStatus != STATUS_DOWNLOADING)
                {
                    mUpgradeStatus = 0;
                    updateStatus(STATUS_NORMAL);
                }

                if (!timeToRefreshData && blCycle)
                {
                    startGetUpdateStatus();
                }
            }

            @Override
            public boolean doFail()
            {
                if (blCycle)
                {
                    startGetUpdateStatus();
                }
                return false;
            }
        });
    }

    /**
     * blStop true pauses the watch download, and false starts or resumes it. With showDataPrivacy
     * true it only opens the consent screen, and the upgrade then starts from
     * onActivityResultForDataPrivacy.
     */
    private void upgradeWatch(final boolean blStop, boolean showDataPrivacy)
    {
        if (showDataPrivacy)
        {
            // request code 104; result codes 101/102/103 are handled in onActivityResultForDataPrivacy
            DataPrivacyActivity.startActivityForResult(this, Constants.DATAPRIVACYCODE, Constants.AGREECODE, Constants.DISAGREECODE, Constants.CANCELCODE);
        } else
        {
            // DOWNLOADING is set even when stopping. A successful stop then switches to PAUSE, and
            // any failure switches to DOWNLOAD_FAILED, which the button can retry.
            updateStatus(STATUS_DOWNLOADING);

            WatchUpdateManager.getInstance().upgradeWatch(blStop, UpdateActivityFragment.class.getSimpleName(), new DataManagerCallback()
            {
                @Override
                public void doSuccess()
                {
                    if (blStop)
                    {
                        updateStatus(STATUS_DOWNLOAD_PAUSE);
                        Log.e(TAG, "Download Pause: stop by app in upgradeWatch");
                    } else
                    {
                        // A successful start or resume begins the progress poll chain.
                        getUpdateStatus(true);
                    }
                }

                @Override
                public boolean doFail()
                {
                    updateStatus(STATUS_DOWNLOAD_FAILED);
                    return false;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the privacy request code is handled. Other results reach just the superclass.
        switch (requestCode)
        {
            case Constants.DATAPRIVACYCODE:
                onActivityResultForDataPrivacy(resultCode);
                break;
        }
    }

    private void onActivityResultForDataPrivacy(int data)
    {
        switch (data)
        {
            // The upgrade is started with showDataPrivacy false so consent is not requested again.
            // 103 and any other code return the screen to its normal state.
            case Constants.AGREECODE: // accepted
                upgradeWatch(false, false);
                break;
            case Constants.DISAGREECODE: // refused
                AppManager.getAppManager().finishAllActivity();
                break;
            default:
                updateStatus(STATUS_NORMAL);
                break;
        }
    }

    /**
     * Returns before anything else when the fragment is not added, so a late callback changes
     * neither the views nor mStatus.
     */
    private void updateStatus(int status)
    {
        Log.d(TAG, "updateStatus status=" + status);
        if (!isAdded())
        {
            return;
        }

        mStatus = status;

        switch (mStatus)
        {
            case STATUS_NORMAL:
            case STATUS_CHECKING:
            case STATUS_CHECK_FAILED:
                // The idle states reset the bar to 100 and show the check-for-update text.
                mProgressBtn.setProgress(100);
                mProgressBtn.setText(getContext().getString(R.string.check_for_update));
                mPromptTv.setVisibility(View.GONE);
                break;
            case STATUS_DOWNLOADING:
                mPromptTv.setVisibility(View.VISIBLE);
                // The text comes from mUpgradeStatus, so the first switch after a check shows 0%
                // or the previous value until a poll updates it.
                String strDownloading = getContext().getResources().getString(R.string.downloaded) + mUpgradeStatus + "%";
                mProgressBtn.setText(strDownloading);
                mStatusTv.setText(strDownloading);
                mInformation.setText("");
                break;
            case STATUS_DOWNLOAD_FAILED:
            case STATUS_DOWNLOAD_PAUSE:
                // With no known progress, the status line keeps its earlier text, such as the
                // current version.
                if (mUpgradeStatus != 0)
                {
                    String strStatus = getContext().getResources().getString(R.string.downloaded) + mUpgradeStatus + "%";
                    mStatusTv.setText(strStatus);
                }
                mProgressBtn.setText(getString(R.string.press_to_download));
                mInformation.setText(getString(R.string.download_blocked));
                mPromptTv.setVisibility(View.GONE);
                break;
            case STATUS_DOWNLOADED:
                // Disabled here. onClickedProgressBtn has no DOWNLOADED case either, so taps do
                // nothing after completion.
                mProgressBtn.setEnabled(false);

                // Removes the first entry with this bean's kid id. The loop breaks right after
                // remove, so the shifted indices are never walked.
                for (int i = 0; i < KidsWatchApp.getNeedUpdateDataList().size(); i++)
                {
                    if (updateDeviceBean != null && !TextUtils.isEmpty(updateDeviceBean.getKid_id())
                            && KidsWatchApp.getNeedUpdateDataList().get(i) != null
                            && updateDeviceBean.getKid_id().equals(((UpdateDeviceBean) KidsWatchApp.getNeedUpdateDataList().get(i)).getKid_id()))
                    {
                        KidsWatchApp.getNeedUpdateDataList().remove(i);
                        break;
                    }
                }

                mProgressBtn.setProgress(100);
                mProgressBtn.setText(getContext().getString(R.string.finished));
                mStatusTv.setText(getString(R.string.download_complete));
                mPromptTv.setVisibility(View.GONE);
                mInformation.setText(getString(R.string.watch_will_update));
                KidsWatchApp.removeNeedUpdateDataList(updateDeviceBean);

                break;
        }
    }

    /**
     * 点击按钮：检查更新、暂停下载，或在暂停/失败后继续下载
     */
    private void onClickedProgressBtn()
    {
        // Non-admins get no action, which matches the controls hidden for them in onResume.
        if(!CommonUtil.isAdmin(getContext()))
            return;

        // CHECKING and DOWNLOADED have no case, so taps during a check or after completion are
        // ignored.
        switch (mStatus)
        {
            case STATUS_NORMAL:
            case STATUS_CHECK_FAILED:
                checkWatchNewVersion(false);
                break;
            case STATUS_DOWNLOADING:
                upgradeWatch(true, false); // stop download
                break;
            case STATUS_DOWNLOAD_PAUSE:
            case STATUS_DOWNLOAD_FAILED:
                upgradeWatch(false, false);
                break;
        }
    }

    private void startGetUpdateStatus()
    {
        // No new poll is scheduled once the fragment is gone, detached or being removed.
        if (!isAdded() || isDetached() || isRemoving())
        {
            return;
        }

        // Recreated when null, so scheduling also works after the handler field has been cleared.
        if (mRefreshHandler == null)
        {
            mRefreshHandler = new Handler();
        }

        // A single Runnable is reused so that removeCallbacks in stopRefreshUpdateStatus cancels
        // every pending poll; one already pending is replaced, so two chains (a resume while the
        // paused chain still polls) become one.
        if (mRefreshRunable == null)
        {
            mRefreshRunable = new Runnable()
            {
                @Override
                public void run()
                {
                    Log.e(TAG, "refresh upgrade progress");
                    getUpdateStatus(true);
                }
            };
        }

        mRefreshHandler.removeCallbacks(mRefreshRunable);
        // The next poll runs 8 seconds (8 * 1000 ms) after this call.
        mRefreshHandler.postDelayed(mRefreshRunable, 8 * 1000);
    }

    /**
     * Cancels only the pending poll. A request already sent still calls back, and
     * startGetUpdateStatus schedules nothing once the fragment is not added.
     */
    private void stopRefreshUpdateStatus()
    {
        if (mRefreshHandler != null && mRefreshRunable != null)
        {
            Log.e(TAG, "stopRefreshUpdateStatus");
            mRefreshHandler.removeCallbacks(mRefreshRunable);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Cancels the pending poll while the views are torn down, so no poll callback runs against
        // them.
        stopRefreshUpdateStatus();
        super.onDestroyView();
    }
}
