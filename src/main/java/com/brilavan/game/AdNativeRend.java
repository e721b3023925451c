/*
 * Shows native ads in the shared "msg" layout that SDKManager supplies, in two phases.
 * loadNativeAdResource first decodes an ad's image URLs into bitmaps. rendNativeAD then builds a
 * view for the ad: a full-screen view, a message view with a bottom button, a main-picture card,
 * or an empty frame for "model" render types. State is shared through two maps keyed by ADParam.
 * bitmapsMap holds the decoded images until a render method takes them out, and msgMap holds the
 * view currently on screen. Each open path reports openSuccess or openFail, and each close path
 * removes the view and the map entry.
 */
package com.brilavan.game;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.GifBorderView;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.NativeFullScreenView;
import com.brilavan.ad.nat.NativeMsgView;
import com.brilavan.core.common.img.PictureLoader;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.ui.UIConmentUtil;
import com.brilavan.core.common.utils.DeviceUtil;
import com.brilavan.core.common.utils.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdNativeRend {

    public final String TAG = "AdNativeRend";

    /**
     * Shared instance returned by getInstance, created lazily on first call; the constructor is
     * public, so separate instances with their own maps can still exist.
     */
    public static AdNativeRend mAdNativeRend;

    /**
     * View currently attached for each ad; render methods replace it and close paths remove it.
     */
    public HashMap<ADParam, ViewGroup> msgMap = new HashMap<>();
    /**
     * Bitmaps decoded by loadNativeAdResource, waiting to be taken and removed by the next render
     * call for the same ADParam.
     */
    public HashMap<ADParam, List<Bitmap>> bitmapsMap = new HashMap<>();

    public AdNativeRend() {
    }

    public static AdNativeRend getInstance() {
        if (mAdNativeRend == null) {
            mAdNativeRend = new AdNativeRend();
        }
        return mAdNativeRend;
    }

    public void closeAd(String positionId) {
        // Only the first ADParam whose position name matches is closed; the break after
        // msgMap.remove also stops iteration over a key set that has just changed, which would
        // otherwise fail on the next step.
        for (ADParam adParam : msgMap.keySet()) {
            if (adParam.getPositionName().equals(positionId)) {
                UIConmentUtil.removeView(msgMap.get(adParam));
                msgMap.remove(adParam);
                adParam.setNativeDataClosedStatus();
                break;
            }
        }
    }

    /**
     * 步骤一：加载原生广告素材
     */
    public void loadNativeAdResource(final ADParam adParam) {
        if (adParam == null) {
            return;
        }
        final NativeData nativeData = SDKManager.getInstance().getNativeData(adParam);
        if (nativeData != null && nativeData.getImageList() != null && nativeData.getImageList().size() > 0) {
            // One list is shared by all the download callbacks, so bitmaps are added in the order
            // downloads finish, not in URL order.
            final List<Bitmap> bitmapList = new ArrayList<>();
            for (int i = 0; i < nativeData.getImageList().size(); i++) {
                String url = nativeData.getImageList().get(i);
                if (url != null) {
                    PictureLoader.getInstance().getPictureBitmap(SDKManager.getInstance().getApplication(), url, new PictureLoader.PictureBitmapListener() {
                        @Override
                        public void onLoadSuccess(String url, Bitmap bitmap) {
                            bitmapList.add(bitmap);
                            // Only publish once every image has arrived
                            if (bitmapList.size() == nativeData.getImageList().size()) {
                                // A failed download never adds to the list, so its size never
                                // reaches the image count and nothing is stored; the later render
                                // call then finds no bitmaps for this ad.
                                bitmapsMap.put(adParam, bitmapList);
                            }
                        }

                        @Override
                        public void onLoadFail(String url, String errorMsg) {
                            // Any single failed image marks the whole load as failed.
                            adParam.setStatusLoadFail("", "Picture load failed.");
                        }
                    });
                }
            }
        } else if (nativeData == null || (nativeData.getMediaView() == null && !nativeData.getRenderType().equals("model"))){
            adParam.openFail("", "NativeAd load failed.");
        }
    }

    /**
     * 步骤二：渲染原生广告
     */
    public void rendNativeAD(NativeData nativeData, int width, int height, int widthPercent, int heightPercent) {
        // 适配指定宽度下的自适应高度
        if (height == 0) {
            // Zero height means a 16:9 box from the width, e.g. width 640 gives 640 * 9 / 16 = 360
            // (integer division).
            height = width * 9 / 16;
        }
        if (nativeData == null) {
            return;
        }

        final ADParam adParam = nativeData.getADParam();
        // A "model" render type ignores the substyle and always gets the empty container frame.
        if (nativeData.getRenderType().equals("model")) {
            openNativeMsgWithModel(nativeData, width, height, widthPercent, heightPercent);
        } else {
            // A missing ADParam falls back to substyle 0, as does any value other than 1, 2 or 3.
            int substyle = 0;
            if (adParam != null) {
                substyle = adParam.getSubstyle();
            }
            switch (substyle) {
                case 0:
                    openMsgWithBottomButton(nativeData, width, height, widthPercent, heightPercent);
                    break;
                case 1:
                    openMsgFullScreenAd(nativeData, width, height, widthPercent, heightPercent);
                    break;
                case 2:
                case 3:
                    openNativeMsgWithMainPicture(nativeData, width, height, widthPercent, heightPercent);
                    break;
                default:
                    openMsgWithBottomButton(nativeData, width, height, widthPercent, heightPercent);
            }
        }
    }

    private void openMsgFullScreenAd(final NativeData nativeData, final int width, final int height, final int wpercent, final int hpercent) {
        String msg = "openMsgWithBottomButton:width=" + width + ",height=" + height + ",x=" + wpercent + ",y=" + hpercent;
        // Any earlier view for this ad is detached first; its msgMap entry is overwritten by the
        // put at the end.
        if (msgMap.get(nativeData.getADParam()) != null) {
            UIConmentUtil.removeView(msgMap.get(nativeData.getADParam()));
        }
        List<Bitmap> bitmapList = bitmapsMap.get(nativeData.getADParam());
        // The bitmaps are consumed here, so a second render without a new load finds none.
        bitmapsMap.remove(nativeData.getADParam());

        if ((bitmapList != null && bitmapList.size() > 0) || nativeData.getMediaView() != null) {
            final NativeFullScreenView fullScreenView = new NativeFullScreenView(SDKManager.getInstance().getApplication());
            if (bitmapList != null && bitmapList.size() > 0) {
                fullScreenView.renderView(nativeData, bitmapList.get(0));
            } else {
                // Media-view-only ads render with a null picture.
                fullScreenView.renderView(nativeData, null);
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            List<View> viewList = new ArrayList<>();
            viewList.add(fullScreenView);
            SDKManager.getInstance().getLayout("msg").addView(fullScreenView, layoutParams);
            nativeData.registerView(fullScreenView, viewList, layoutParams);
            // Closing detaches the view, marks the ad's native data closed and forgets it, so a
            // later closeAd for the same position finds nothing.
            fullScreenView.setClickCloseListener(new NativeFullScreenView.CloseClickListener() {
                @Override
                public void closeClicked() {
                    UIConmentUtil.removeView(fullScreenView);
                    nativeData.getADParam().setNativeDataClosedStatus();
                    msgMap.remove(nativeData.getADParam());
                }
            });
            // Success is reported only after the view is attached and registered.
            nativeData.getADParam().openSuccess();
            msgMap.put(nativeData.getADParam(), fullScreenView);
        } else {
            nativeData.getADParam().openFail("", "Bitmap is null");
        }
    }

    private void openMsgWithBottomButton(final NativeData nativeData, int width, int height, int wpercent, final int hpercent) {
        String msg = "openMsgWithBottomButton1:width=" + width + ",height=" + height + ",x=" + wpercent + ",y=" + hpercent;
        if (msgMap.get(nativeData.getADParam()) != null) {
            UIConmentUtil.removeView(msgMap.get(nativeData.getADParam()));
        }
        List<Bitmap> bitmapList = bitmapsMap.get(nativeData.getADParam());
        bitmapsMap.remove(nativeData.getADParam());
        if (((bitmapList != null && bitmapList.size() > 0) || (nativeData.getMediaView() != null))) {
            final NativeMsgView mMsgView = new NativeMsgView(SDKManager.getInstance().getApplication());
            Activity context = SDKManager.getInstance().getCurrentActivity();
            Size size = DeviceUtil.getDisplaySize(context);
            if (hpercent + width > size.getHeight()) {
                width = size.getHeight() - hpercent;
                wpercent = (size.getWidth() - width) / 2;
            }
            msg = "openMsgWithBottomButton2:width=" + width + ",height=" + height + ",x=" + wpercent + ",y="
                    + hpercent + ",windowWith=" + size.getWidth() + ",windowHeight=" + size.getHeight();
            // The final size and position are written into the ADParam's own parameter map, which
            // renderView receives along with the native data.
            HashMap<String, String> tempMap = nativeData.getADParam().getParams();
            tempMap.put("width", String.valueOf(width));
            tempMap.put("height", String.valueOf(height));
            tempMap.put("x", String.valueOf(wpercent));
            tempMap.put("y", String.valueOf(hpercent));
            mMsgView.renderView(nativeData, nativeData.getADParam(), bitmapList);
            mMsgView.setClickCloseListener(new NativeMsgView.CloseClickListener() {
                @Override
                public void closeClicked() {
                    UIConmentUtil.removeView(mMsgView);
                    nativeData.getADParam().setNativeDataClosedStatus();
                    msgMap.remove(nativeData.getADParam());
                }
            });
            List<View> viewList = new ArrayList<>();
            viewList.add(mMsgView);
            // The view is attached with the layout params it holds after renderView, not with
            // width and height directly.
            SDKManager.getInstance().getLayout("msg").addView(mMsgView, mMsgView.getLayoutParams());
            nativeData.registerView(mMsgView, viewList, mMsgView.getLayoutParams());
            nativeData.getADParam().openSuccess();
            msgMap.put(nativeData.getADParam(), mMsgView);
        } else {
            nativeData.getADParam().openFail("", "Bitmap is null");
        }
    }

    private void openNativeMsgWithMainPicture(final NativeData nativeData, int width, int height, final int wpercent, final int hpercent) {
        String msg = "openNativeMsgWithMainPicture:width=" + width + ",height=" + height + ",x=" + wpercent + ",y=" + hpercent;
        // Unlike the other paths, bitmaps are consumed before the check below, and an earlier view
        // is detached only when this ad can be shown.
        List<Bitmap> bitmapList = bitmapsMap.get(nativeData.getADParam());
        bitmapsMap.remove(nativeData.getADParam());
        if ((bitmapList != null && bitmapList.size() > 0) || nativeData.getMediaView() != null || nativeData.getRenderType().equals("model")) {
            if (msgMap.get(nativeData.getADParam()) != null) {
                UIConmentUtil.removeView(msgMap.get(nativeData.getADParam()));
            }
            if (!nativeData.getRenderType().equals("model")) {
                // The card height follows the first image's aspect ratio; it falls back to 16:9
                // when there is no usable image.
                if (bitmapList == null || bitmapList.size() == 0 || bitmapList.get(0).getWidth() == 0) {
                    height = width * 9 / 16;
                } else {
                    // E.g. width 600 and a 1200x800 image give 600 * 800 / 1200 = 400.
                    height = width * bitmapList.get(0).getHeight() / bitmapList.get(0).getWidth();
                }
            }

            final FrameLayout yuansContainer = new FrameLayout(SDKManager.getInstance().getApplication());
            ImageView mainImgView = new ImageView(SDKManager.getInstance().getApplication());
            mainImgView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (bitmapList != null && bitmapList.size() > 0) {
                mainImgView.setImageBitmap(bitmapList.get(0));
                // Clearing empties only this list, which was already removed from bitmapsMap.
                bitmapList.clear();
            }
            yuansContainer.addView(mainImgView, new FrameLayout.LayoutParams(width, height));

            // The media view is centred in the container and added after the image, so it is drawn
            // over the picture.
            if (nativeData.getMediaView() != null) {
                FrameLayout.LayoutParams mediainfo = new FrameLayout.LayoutParams(width, height);
                mediainfo.gravity = Gravity.CENTER;
                yuansContainer.addView(nativeData.getMediaView(), mediainfo);
            }

            ImageView btnClose = new ImageView(SDKManager.getInstance().getApplication());
            // The close icon is looked up by resource name at run time; getIdentifier returns 0
            // when no drawable of that name exists.
            btnClose.setImageResource(SDKManager.getInstance().getApplication().getResources().getIdentifier("native_close", "drawable", SDKManager.getInstance().getApplication().getPackageName()));
            FrameLayout.LayoutParams btninfo = new FrameLayout.LayoutParams(DipUtils.dip2px(SDKManager.getInstance().getApplication(), 18), DipUtils.dip2px(SDKManager.getInstance().getApplication(), 18));
            btninfo.topMargin = DipUtils.dip2px(SDKManager.getInstance().getApplication(), 2);
            btninfo.rightMargin = DipUtils.dip2px(SDKManager.getInstance().getApplication(), 2);
            btninfo.gravity = Gravity.TOP | Gravity.END;
            btninfo.setMargins(0, DipUtils.dip2px(SDKManager.getInstance().getApplication(), 5), DipUtils.dip2px(SDKManager.getInstance().getApplication(), 5), 0);
            yuansContainer.addView(btnClose, btninfo);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIConmentUtil.removeView(yuansContainer);
                    // This close path calls setStatusClosed, while the other views call
                    // setNativeDataClosedStatus.
                    nativeData.getADParam().setStatusClosed();
                    msgMap.remove(nativeData.getADParam());
                }
            });

            ImageView btnLogo = new ImageView(SDKManager.getInstance().getApplication());
            btnLogo.setScaleType(ImageView.ScaleType.FIT_XY);
            btnLogo.setImageBitmap(nativeData.getAdLogo());
            FrameLayout.LayoutParams logoinfo = new FrameLayout.LayoutParams(DipUtils.dip2px(SDKManager.getInstance().getApplication(), 18), DipUtils.dip2px(SDKManager.getInstance().getApplication(), 18));
            logoinfo.leftMargin = DipUtils.dip2px(SDKManager.getInstance().getApplication(), 2);
            logoinfo.bottomMargin = DipUtils.dip2px(SDKManager.getInstance().getApplication(), 2);

            // The ad logo sits in the bottom-start corner, opposite the close button.
            logoinfo.gravity = Gravity.BOTTOM | Gravity.START;
            yuansContainer.addView(btnLogo, logoinfo);

            FrameLayout.LayoutParams noticeinfo = new FrameLayout.LayoutParams(width, height);
            // wpercent and hpercent are used directly as left and top margins, so the card is
            // placed at that pixel offset inside the msg layout.
            noticeinfo.leftMargin = wpercent;
            noticeinfo.topMargin = hpercent;
            ArrayList<View> viewList = new ArrayList<>();
            viewList.add(yuansContainer);

            GifBorderView borderView = new GifBorderView(SDKManager.getInstance().getApplication());
            FrameLayout.LayoutParams borderViewinfo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Added last and sized to match the container, so the border is drawn over every other
            // child.
            yuansContainer.addView(borderView, borderViewinfo);

            SDKManager.getInstance().getLayout("msg").addView(yuansContainer, noticeinfo);
            // The whole container is registered as the ad's view and its only listed clickable
            // view.
            nativeData.registerView(yuansContainer, viewList, noticeinfo);
            nativeData.getADParam().openSuccess();
            msgMap.put(nativeData.getADParam(), yuansContainer);
            msg = "openNativeMsgWithMainPicture success " + " id is " + nativeData.getADParam().getId();
        } else {
            msg = "openNativeMsgWithMainPicture openFail " + nativeData.getADParam().getParams().toString();
            nativeData.getADParam().openFail("", "Not bitmap");
        }
    }

    private void openNativeMsgWithModel(final NativeData nativeData, int width, int height, int width_percent, int height_percent) {
        if (nativeData.getRenderType().equals("model")) {
            if (msgMap.get(nativeData.getADParam()) != null) {
                UIConmentUtil.removeView(msgMap.get(nativeData.getADParam()));
            }

            Application application = SDKManager.getInstance().getApplication();
            // For model ads, an empty frame of the requested size is attached at the given
            // offsets; it is registered with the native data but gets no child views here.
            FrameLayout modelFrameLayout = new FrameLayout(application);
            FrameLayout.LayoutParams noticeinfo = new FrameLayout.LayoutParams(width, height);

            noticeinfo.leftMargin = width_percent;
            noticeinfo.topMargin = height_percent;
            ArrayList<View> viewList = new ArrayList<>();
            viewList.add(modelFrameLayout);

            SDKManager.getInstance().getLayout("msg").addView(modelFrameLayout, noticeinfo);
            nativeData.registerView(modelFrameLayout, viewList, noticeinfo);
            // Unlike the other paths, the frame is stored in msgMap before openSuccess is
            // reported.
            msgMap.put(nativeData.getADParam(), modelFrameLayout);
            nativeData.getADParam().openSuccess();
        } else {
            String msg = "openNativeMsgWithModel openFail " + nativeData.getADParam().getParams().toString();
            nativeData.getADParam().openFail("", "openNativeMsgWithModel open fail");
        }
    }
}
