/*
 * Scales layouts designed for a reference screen width to the real screen, and collects small
 * display helpers for dp and pixel conversion, orientation, screen size, rectangle scaling,
 * drawables and bitmaps built from raw pixels. setDiplayBenchmark must run first because it stores
 * the width ratio in a static field that adjustView reads. Until it runs, the ratio stays 1.0 and
 * adjustView changes nothing.
 */
package cn.elreza.ko.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import cn.elreza.ko.log.Logger;

import java.nio.ByteBuffer;

public class DisplayUtils {
  private static final Logger LOG = Logger.getLogger(DisplayUtils.class);

  private static int mWidthBechmark;                   /// 标准UI设计时的width值
  private static int mHeightBechmark;                  /// 标准UI设计时的height值

  /**
   * Real screen width divided by the reference width; exactly 1.0 makes adjustView skip all
   * scaling.
   */
  private static float mAdjustRatio = 1.0f;         /// X = 实际屏幕width/标准 width

  /**
   * Screen info is loaded through DeviceUtils before the width is read. Example: a reference of
   * 720 on a 1080-pixel screen gives 1080 / 720 = 1.5. A matching width resets the ratio to
   * exactly 1.0.
   */
  public static void setDiplayBenchmark(Activity pActivity, int pWidthPixel, int pHeightPixel) {
    DeviceUtils.loadScreenInfo(pActivity);
    mWidthBechmark = pWidthPixel;
    mHeightBechmark = pHeightPixel;
    if (DeviceUtils.getScreenWidth() != mWidthBechmark) {
      mAdjustRatio = (float) DeviceUtils.getScreenWidth() / mWidthBechmark;
    } else {
      mAdjustRatio = 1.0f;
    }
    LOG.d("WidthBechmark=" + mWidthBechmark + ", HeightBechmark=" + mHeightBechmark + ", AdjustRatio=" + mAdjustRatio);
  }

  ///
  /// 调整View的UI
  ///
  public static void adjustView(View pView) {
    // Children are scaled first, depth first, then the view's own parameters, so each descendant
    // is scaled once per call; calling it twice on one tree scales twice.
    if (pView instanceof ViewGroup) {
      /// 如果是容器,则继续往下调整UI
      ViewGroup vgView = (ViewGroup) pView;
      int chilCount = vgView.getChildCount();
      for (int i = 0; i < chilCount; i++) {
        View childView = vgView.getChildAt(i);
        if (childView != null) {
          adjustView(childView);
        }
      }
    }

    /// 调整View的UI
    ViewGroup.LayoutParams lp = pView.getLayoutParams();
    if (lp != null && mAdjustRatio != 1.0f) {
      boolean hasChanged = false;
      int oldWidth = lp.width;
      int oldHeight = lp.height;

      // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative
      // constants, stay unchanged. With ratio 1.5, a width of 101 becomes 151.5, truncated to 151.
      if (lp.width > 0) {
        lp.width = (int) (lp.width * mAdjustRatio);
        hasChanged = true;
      }
      if (lp.height > 0) {
        lp.height = (int) (lp.height * mAdjustRatio);
        hasChanged = true;
      }
      // Margins follow the same rule: zero or negative margins are kept as they are.
      if (lp instanceof ViewGroup.MarginLayoutParams) {
        /// 调整边距的UI
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;

        if (mlp.topMargin > 0) {
          mlp.topMargin = (int) (mlp.topMargin * mAdjustRatio);
          hasChanged = true;
        }
        if (mlp.leftMargin > 0) {
          mlp.leftMargin = (int) (mlp.leftMargin * mAdjustRatio);
          hasChanged = true;
        }
        if (mlp.rightMargin > 0) {
          mlp.rightMargin = (int) (mlp.rightMargin * mAdjustRatio);
          hasChanged = true;
        }
        if (mlp.bottomMargin > 0) {
          mlp.bottomMargin = (int) (mlp.bottomMargin * mAdjustRatio);
          hasChanged = true;
        }
      }

      // The parameters are set back only when something changed, which asks the view for a new
      // layout with the scaled values.
      if (hasChanged) {
        pView.setLayoutParams(lp);

        LOG.d(String.format("Before adjust: (width, height)=(%1$s, %2$s)", oldWidth, oldHeight));
        LOG.d(String.format("After adjust: (width, height)=(%1$s, %2$s)", lp.width, lp.height));
      }
    }
  }


  /**
   * Adding 0.5 before the cast rounds non-negative values to the nearest pixel: at density 2.0,
   * 10.3 dp gives 20.6 + 0.5 = 21.1, returned as 21.
   */
  public static int dip2px(Context context, float dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dpValue * scale + 0.5f);
  }

  /**
   * Same rounding in reverse: 25 px at density 1.5 gives 16.67 + 0.5, returned as 17.
   */
  public static int px2dip(Context context, float pxValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (pxValue / scale + 0.5f);
  }

  ///
  /// 获取屏幕方向
  ///
  public static int getScrOrientation(Activity pActivity) {
    int orientation = pActivity.getResources().getConfiguration().orientation;

    /// 方向未定义时根据屏幕宽高判断
    if (orientation == Configuration.ORIENTATION_UNDEFINED) {
      int width = DeviceUtils.getScreenWidth(pActivity);
      int height = DeviceUtils.getScreenHeight(pActivity);
      if (width <= height) {
        orientation = Configuration.ORIENTATION_PORTRAIT;
      } else {
        orientation = Configuration.ORIENTATION_LANDSCAPE;
      }
    }
    return orientation;
  }

  /**
   * Each edge is multiplied and then truncated toward zero: Rect(10, 20, 30, 40) with sx 0.5 and
   * sy 2 gives Rect(5, 40, 15, 80).
   */
  public static Rect scaleRect(Rect rcIn, float sx, float sy) {
    Rect rcOut = new Rect((int) (rcIn.left * sx), (int) (rcIn.top * sy),
        (int) (rcIn.right * sx), (int) (rcIn.bottom * sy));
    return rcOut;
  }

  public static RectF scaleRect(RectF rcIn, float sx, float sy) {
    RectF rcOut = new RectF(rcIn.left * sx, rcIn.top * sy,
        rcIn.right * sx, rcIn.bottom * sy);
    return rcOut;
  }

  public static int getDisplayHeight(Activity c) {
    DisplayMetrics dm;
    dm = new DisplayMetrics();
    c.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm.heightPixels;
  }

  public static int getDisplayWidth(Activity c) {
    DisplayMetrics dm;
    dm = new DisplayMetrics();
    c.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm.widthPixels;
  }

  public static Drawable getDrawable(Context c, int sId) {
    Drawable drawable = c.getResources().getDrawable(sId);
    // Bounds are set to the minimum size so the drawable can be drawn or placed as a compound
    // drawable without sizing it first.
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    return drawable;
  }

  private static DisplayMetrics dm;

  public static String logScreenInfo(Activity activity) {
    String infoStr = "";
    // A null activity returns an empty string and logs nothing.
    if (activity != null) {
      // Metrics are read once and kept in the static field, so later calls report those first
      // values.
      if (DisplayUtils.dm == null) {
        DisplayUtils.dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(DisplayUtils.dm);
      }
      int width = DisplayUtils.dm.widthPixels;
      int height = DisplayUtils.dm.heightPixels;
      float density = DisplayUtils.dm.density;
      int densityDpi = DisplayUtils.dm.densityDpi;
      float xDpi = DisplayUtils.dm.xdpi;
      float yDpi = DisplayUtils.dm.ydpi;
      float scaledDensity = DisplayUtils.dm.scaledDensity;
      infoStr = "ScreenInfo [width=" + width +
          ", height=" + height +
          ", density=" + density +
          ", densityDpi=" + densityDpi +
          ", xDpi=" + xDpi +
          ", yDpi=" + yDpi +
          ", scaledDensity=" + scaledDensity + "]";
      LOG.d(infoStr);
    }
    return infoStr;
  }

  public static Bitmap generateScreenshot(ByteBuffer buffer, int w, int h) {
    // RGB_565 uses two bytes per pixel, so the buffer needs at least w * h * 2 bytes remaining, or
    // copyPixelsFromBuffer throws.
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    bitmap.copyPixelsFromBuffer(buffer);
    return bitmap;
  }

  public static Bitmap getSurfaceViewshot(int[] colors, int w, int h) {
    Bitmap bit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas bitCanvas = new Canvas(bit);
    // The colors array is read as rows of w ints from index 0 and so needs w * h entries. Passing
    // false for alpha draws every pixel opaque.
    bitCanvas.drawBitmap(colors, 0, w, 0, 0, w, h, false, null);
    return bit;
  }
}
