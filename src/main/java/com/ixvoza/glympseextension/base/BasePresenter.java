/*
 * Base presenter that holds a weak reference to its view and a TicketController. Both getters
 * throw NullPointerException instead of returning null, so callers attach both before using them.
 */
package com.ixvoza.glympseextension.base;

import android.support.annotation.NonNull;

import com.ixvoza.glympseextension.core.TicketController;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<V extends MvpView> implements Presenter<V> {

   /**
    * Starts empty, so getView throws until attachView runs. Being weak, it does not keep a
    * finished view alive.
    */
   private WeakReference<V> viewRef = new WeakReference<>(null);
   private TicketController brirotoApi;

   @Override
   public void attachView(V mvpView) {
      viewRef = new WeakReference<>(mvpView);
   }

   @Override
   public void attachBrirotoApi(TicketController ticketController) {
      this.brirotoApi = ticketController;
   }

   @NonNull
   public V getView() {
      final V view = viewRef.get();

      if (view == null) {
         throw new NullPointerException("View reference is null");
      }

      return view;
   }

   @Override
   public void detachView() {
      // Clears only the referent. The next attachView replaces the whole reference.
      viewRef.clear();
   }

   public TicketController getBrirotoApi() {
      // Throws until attachBrirotoApi has been given a non-null controller.
      if (brirotoApi == null) {
         throw new NullPointerException("brirotoApi is null");
      }
      return brirotoApi;
   }
}
