package com.calmetra.wmc.quickshare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.ColorInt;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.InputCustomButton;

/**
 * Quick share photo layout
 * <p/>
 * A button that expands on long press to show the camera and video targets. Releasing the touch over the
 * camera or video target triggers the matching callback, after which the button collapses again.
 */
public class QuickSharePhoto extends FrameLayout {

  /**
   * Kept for resource dimension and vibrator service lookups.
   */
  private Context context;
  private QuickSharePhotoListener callback;

  private InputCustomButton button;
  private View cameraView;
  private Rect cameraBounds;
  private View videoView;
  private Rect videoBounds;
  private View closeView;

  /**
   * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. If an expansion finishes while this is
   * false, the button collapses straight back.
   */
  private boolean pressed = false;
  private Handler handler = new Handler();
  /**
   * collapseButton runs only while this is true and sets it to false when its width animation
   * ends. expandButton runs only while it is false and sets it to true when its width animation
   * ends.
   */
  private boolean collapsed = true;

  private Rect buttonBounds;
  private GestureDetector gestureDetector;

  /**
   * QuickSharePhoto listener
   */
  public interface QuickSharePhotoListener {

    /**
     * Callback for when a photo share was requested.
     */
    void onQuickSharePhoto();

    /**
     * Callback for when a video share was requested.
     */
    void onQuickShareVideo();
  }

  public QuickSharePhoto(Context context) {
    super(context);
    init(context);
  }

  public QuickSharePhoto(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public QuickSharePhoto(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Sets the quick share photo click listener
   * 
   * @param callback listener
   */
  public void setCallback(QuickSharePhotoListener callback) {
    this.callback = callback;
  }

  private void init(Context context) {
    this.context = context;
    // Skipped in the layout editor preview, which has no window or real resources.
    if (!isInEditMode()) {
      setUiComponents();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!isInEditMode()) {
      // onDetachedFromWindow clears button, so a view that is attached again passes the null check
      // in setUiComponents.
      setUiComponents();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The animator callbacks check button for null, so animations still pending after detach do
    // nothing.
    button = null;
  }

  /**
   * Sets the view components for this layout
   */
  public void setUiComponents() {
    if (button == null) {
      Logger.debug("QuickSharePhoto", "Creating quick share photo component");
      // Inflate the layout
      if (findViewById(R.id.btn_square_primary) == null) {
        LayoutInflater.from(getContext()).inflate(R.layout.quick_share_photo, this, true);
      }
      gestureDetector = new GestureDetector(context, new TapGestureListener());
      this.setOnTouchListener(touchListener);
      button = (InputCustomButton) findViewById(R.id.btn_square_primary);
      cameraView = findViewById(R.id.iv_camera);
      videoView = findViewById(R.id.iv_video);
      closeView = findViewById(R.id.iv_close);
      // This applies only while collapsed is true. It runs the collapse with zero duration to
      // reach the minimum shape.
      collapseButton(false);
      // Hook invoked after the views have been retrieved
      onViewsReady();
    }
  }

  private void updateButtonBounds() {
    int[] coordinatesArray = new int[2];

    // The bounds are kept in screen coordinates so they can be compared with getRawX/getRawY. For
    // example, a 120x120 drawing rect located at (100, 1800) becomes [100, 1800, 220, 1920].
    buttonBounds = new Rect();
    button.getLocationOnScreen(coordinatesArray);
    button.getDrawingRect(buttonBounds);
    buttonBounds.offset(coordinatesArray[0], coordinatesArray[1]);
  }

  private void updateIconBounds() {
    int[] coordinatesArray = new int[2];

    // These are refreshed only after the video icon has faded in during expandButton, so they stay
    // null until the first expansion.
    cameraBounds = new Rect();
    cameraView.getLocationOnScreen(coordinatesArray);
    cameraView.getDrawingRect(cameraBounds);
    cameraBounds.offset(coordinatesArray[0], coordinatesArray[1]);

    videoBounds = new Rect();
    videoView.getLocationOnScreen(coordinatesArray);
    videoView.getDrawingRect(videoBounds);
    videoBounds.offset(coordinatesArray[0], coordinatesArray[1]);
  }

  /**
   * Method to check if a given touch event hit the button
   * 
   * @param event Touch event
   * @return true if the event hit the button
   */
  private boolean isTouchOnButton(MotionEvent event) {
    // Returns false while the bounds have not been measured yet.
    return (buttonBounds != null) && buttonBounds.contains((int) event.getRawX(), (int) event.getRawY());
  }

  /**
   * Method to check if a given touch event hit the camera photo
   * 
   * @param event Touch event
   * @return true if the event hit the camera photo icon
   */
  private boolean isTouchOnCamera(MotionEvent event) {
    return (cameraBounds != null) && cameraBounds.contains((int) event.getRawX(), (int) event.getRawY());
  }

  /**
   * Method to check if a given touch event hit the camera video
   * 
   * @param event Touch event
   * @return true if the event hit the camera video icon
   */
  private boolean isTouchOnVideo(MotionEvent event) {
    return (videoBounds != null) && videoBounds.contains((int) event.getRawX(), (int) event.getRawY());
  }

  /**
   * Method to call once the views have been retrieved. Currently does nothing.
   */
  private void onViewsReady() {
  }

  /**
   * Method to collapse the quick share button back to its minimum size and rounded square shape.
   *
   * @param animate Boolean indicating if animation should be applied to the changes
   */
  public void collapseButton(boolean animate) {
    // Check that the button is not already collapsed
    if ((button != null) && collapsed) {
      // Width, radius and alpha animate during the first 250 ms, and height follows after a 250 ms
      // delay, so a full collapse takes 500 ms. With animate false every step has zero duration.
      button.setSelected(false);
      // Sets the button to the correct rectangle
      final float minButtonWidth = context.getResources().getDimension(R.dimen.quick_share_photo_shape_min_width);
      final float minButtonHeight = context.getResources().getDimension(R.dimen.quick_share_photo_shape_min_height);
      final int radius = (int) context.getResources().getDimension(R.dimen.quick_share_photo_shape_min_radius);
      ValueAnimator widthValueAnimator = ValueAnimator.ofInt(button.getWidth(), (int) minButtonWidth);
      widthValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.getLayoutParams().width = (int) animation.getAnimatedValue();
            button.requestLayout();
          }
        }
      });
      widthValueAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            button.getLayoutParams().width = (int) minButtonWidth;
          }
          // collapsed is cleared when the width finishes, while the delayed height animation may
          // still be running.
          collapsed = false;
        }
      });
      widthValueAnimator.setDuration(animate ? 250 : 0);
      widthValueAnimator.start();

      ValueAnimator radiusValueAnimator = ValueAnimator.ofInt((int) button.getRadius(), radius);
      radiusValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.setRadius((int) animation.getAnimatedValue());
          }
        }
      });
      radiusValueAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            // The end value is read again from resources as a float, rather than using the
            // int-truncated radius.
            button.setRadius(context.getResources().getDimension(R.dimen.quick_share_photo_shape_min_radius));
          }
        }
      });
      radiusValueAnimator.setDuration(animate ? 250 : 0);
      radiusValueAnimator.start();

      // 255 is a fully opaque background. expandButton targets 204, which is 80% (204/255 = 0.8).
      ValueAnimator alphaAnimator = ValueAnimator.ofInt(button.getBackgroundAlpha(), 255);
      alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.setBackgroundAlpha((int) animation.getAnimatedValue());
          }
        }
      });
      alphaAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            button.setBackgroundAlpha(255);
          }
        }
      });
      alphaAnimator.setDuration(animate ? 250 : 0);
      alphaAnimator.start();

      ValueAnimator heightValueAnimator = ValueAnimator.ofInt(button.getHeight(), (int) minButtonHeight);
      heightValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.getLayoutParams().height = (int) animation.getAnimatedValue();
            button.requestLayout();
          }
        }
      });
      heightValueAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            button.getLayoutParams().height = (int) minButtonHeight;
          }
        }
      });
      heightValueAnimator.setStartDelay(animate ? 250 : 0);
      heightValueAnimator.setDuration(animate ? 250 : 0);
      heightValueAnimator.start();

      // Fade out the video and close icons
      videoView.setVisibility(View.VISIBLE);
      // Made visible first so the fade runs from its current alpha. When the fade ends, the icon
      // is hidden and its alpha reset to 0.
      ViewCompat.animate(videoView)
                .alpha(0.0f)
                .setDuration(animate ? 250 : 0)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {

                  @Override
                  public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    if (videoView != null) {
                      videoView.setVisibility(View.GONE);
                      ViewCompat.setAlpha(videoView, 0.0f);
                    }
                  }
                })
                .start();

      closeView.setVisibility(View.VISIBLE);
      ViewCompat.animate(closeView)
                .alpha(0.0f)
                .setDuration(animate ? 250 : 0)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {

                  @Override
                  public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    if (closeView != null) {
                      closeView.setVisibility(View.GONE);
                      ViewCompat.setAlpha(closeView, 0.0f);
                    }
                  }
                })
                .start();
    }
  }

  /**
   * Method to expand the quick share button to its maximum size and shape, showing the video and close icons.
   *
   * @param animate Boolean indicating if the animation should be applied to the changes
   */
  public void expandButton(boolean animate) {
    // Check that the button is not already expanded
    if ((button != null) && !collapsed) {
      // Height grows first. Width, radius, alpha and the icon fade-ins follow after a 250 ms
      // delay, so the expansion also takes 500 ms.
      button.setVisibility(View.VISIBLE);
      button.setSelected(false);
      // Sets the button to the correct rectangle
      final float maxButtonWidth = context.getResources().getDimension(R.dimen.quick_share_photo_shape_max_width);
      final float maxButtonHeight = context.getResources().getDimension(R.dimen.quick_share_photo_shape_max_height);
      final int radius = (int) context.getResources().getDimension(R.dimen.quick_share_photo_shape_radius);
      ValueAnimator heightValueAnimator = ValueAnimator.ofInt(button.getHeight(), (int) maxButtonHeight);
      heightValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.getLayoutParams().height = (int) animation.getAnimatedValue();
            button.requestLayout();
          }
        }
      });
      heightValueAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            button.getLayoutParams().height = (int) maxButtonHeight;
          }
        }
      });
      heightValueAnimator.setDuration(animate ? 250 : 0);
      heightValueAnimator.start();
      ValueAnimator widthValueAnimator = ValueAnimator.ofInt(button.getWidth(), (int) maxButtonWidth);
      widthValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.getLayoutParams().width = (int) animation.getAnimatedValue();
            button.requestLayout();
          }
        }
      });
      widthValueAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            button.getLayoutParams().width = (int) maxButtonWidth;

            // If the finger was lifted before the expansion finished, the button collapses right
            // away.
            collapsed = true;
            if (!pressed) {
              collapseButton(true);
            }
          }
        }
      });
      widthValueAnimator.setStartDelay(animate ? 250 : 0);
      widthValueAnimator.setDuration(animate ? 250 : 0);
      widthValueAnimator.start();
      ValueAnimator radiusValueAnimator = ValueAnimator.ofInt((int) button.getRadius(), radius);
      radiusValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.setRadius((int) animation.getAnimatedValue());
          }
        }
      });
      radiusValueAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            button.setRadius(context.getResources().getDimension(R.dimen.quick_share_photo_shape_radius));
          }
        }
      });
      radiusValueAnimator.setStartDelay(animate ? 250 : 0);
      radiusValueAnimator.setDuration(animate ? 250 : 0);
      radiusValueAnimator.start();
      ValueAnimator alphaAnimator = ValueAnimator.ofInt(button.getBackgroundAlpha(), 204);
      alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          if (button != null) {
            button.setBackgroundAlpha((int) animation.getAnimatedValue());
          }
        }
      });
      alphaAnimator.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
          if (button != null) {
            button.setBackgroundAlpha(204);
          }
        }
      });
      alphaAnimator.setStartDelay(animate ? 250 : 0);
      alphaAnimator.setDuration(animate ? 250 : 0);
      alphaAnimator.start();

      // Alpha is set to 0 before the view becomes visible so the fade-in starts from transparent.
      ViewCompat.setAlpha(closeView, 0.0f);
      closeView.setVisibility(View.VISIBLE);
      // This drops the hide-on-end listener that collapseButton set, so the end of the fade-in
      // leaves the icon visible.
      ViewCompat.animate(closeView)
                .alpha(1.0f)
                .setDuration(animate ? 250 : 0)
                .setStartDelay(animate ? 250 : 0)
                .setListener(null)
                .start();

      ViewCompat.setAlpha(videoView, 0.0f);
      videoView.setVisibility(View.VISIBLE);
      ViewCompat.animate(videoView)
                .alpha(1.0f)
                .setDuration(animate ? 250 : 0)
                .setStartDelay(animate ? 250 : 0)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {

                  @Override
                  public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    // The icon bounds are measured only once the icons are in their final place.
                    updateIconBounds();
                  }
                })
                .start();
    }
  }

  /**
   * Method to vibrate the device
   */
  private void vibrate() {
    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
  }

  /**
   * onTouch listener that handle the tap events from the user
   */
  private OnTouchListener touchListener = new OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      boolean result = true;
      // Bounds are refreshed on ACTION_DOWN while collapsed is false, or whenever they are missing
      // or empty. On that path the long-press removal below is skipped for the event.
      if (((event.getAction() == MotionEvent.ACTION_DOWN) && !collapsed) || (buttonBounds == null) || buttonBounds.isEmpty()) {
        updateButtonBounds();
      } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
        handler.removeCallbacks(longPressRunnable);
      }

      button.setSelected(isTouchOnButton(event) && !collapsed);
      // An event is handled only while the view is enabled, and only while collapsed is true or
      // the touch is on the button. Otherwise it returns false and cancels any pending long press.
      if ((collapsed || isTouchOnButton(event)) && isEnabled()) {
        // Check if the gesture detector is registering a tap
        if (!(!collapsed && gestureDetector.onTouchEvent(event))) {
          // treat long press logic
          switch (event.getAction()) {
            // When collapsed is false and the gesture detector consumes the event as a tap, this
            // switch is skipped.
            case MotionEvent.ACTION_DOWN: {
              // The long press fires after 500 ms held on the button. ACTION_UP, ACTION_CANCEL or
              // an event outside the handled area cancels it.
              if (isTouchOnButton(event)) {
                // post long press runnable
                handler.postDelayed(longPressRunnable,
                                    500);
              }
              // mark as pressed
              pressed = true;
              break;
            }
            case MotionEvent.ACTION_UP: {
                // deselect the button
                button.setSelected(false);
                // remove the callbacks
                handler.removeCallbacks(longPressRunnable);
                // If both bounds contain the point, video is checked first and wins. Releasing
                // anywhere else only collapses the button, and the event is reported as unhandled.
                if (isTouchOnVideo(event)) {
                  // Check the callback for video
                  if (callback != null) {
                    callback.onQuickShareVideo();
                  }
                } else if (collapsed && isTouchOnCamera(event)) {
                  if (callback != null) {
                    callback.onQuickSharePhoto();
                  }
                }
                // collapse the button
                collapseButton(true);
                // pressed to false
                pressed = false;
                // Mark as not treated
                result = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
              break;
            }
            case MotionEvent.ACTION_CANCEL: {
              collapseButton(true);
              pressed = false;
              break;
            }
            // Any other action collapses the button, and it cancels the long press when the touch
            // is off the button.
            default: {
              // Check if it hits the button
              if (!isTouchOnButton(event)) {
                handler.removeCallbacks(longPressRunnable);
              }
              collapseButton(true);
              break;
            }
          }
        }
      } else {
        result = false;
        handler.removeCallbacks(longPressRunnable);
      }
      return result;
    }
  };

  /**
   * Runnable to handle the QuickSharePhoto long press events. This updates the QuickSharePhoto layout to the expanded state,
   * or if it is currently expanded, it collapses it.
   */
  private Runnable longPressRunnable = new Runnable() {

    @Override
    public void run() {
      vibrate();
      // collapseButton only acts while collapsed is true and expandButton only while it is false,
      // so each long press switches the state.
      if (collapsed) {
        collapseButton(true);
      } else {
        expandButton(true);
      }
    }
  };

  /**
   * Tap gesture listener to handle the taps on the button
   */
  private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A single tap or a double tap on the button while collapsed is false fires the photo
      // callback.
      if (!collapsed && isTouchOnButton(e)) {
        button.setSelected(false);
        // Call the method which fires the camera photo
        if (callback != null) {
          callback.onQuickSharePhoto();
        }
        return true;
      }
      return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return onSingleTapConfirmed(e);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (button != null) {
      button.setEnabledAppearance(enabled);
    }
  }

  /**
   * Method invoked so that the background color of the button is changed
   * 
   * @param backgroundColor Background color to be applied
   */
  public void setButtonBackgroundColor(@ColorInt int backgroundColor) {
    button.setButtonBackgroundColor(backgroundColor);
  }
}
