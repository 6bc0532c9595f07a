/*
 * Operations for binding a presenter to a view and a TicketController, starting it, and detaching
 * the view.
 */
package com.ixvoza.glympseextension.base;

import com.ixvoza.glympseextension.core.TicketController;

public interface Presenter<V extends MvpView> {
   void attachView(V mvpView);
   void attachBrirotoApi(TicketController brirotoApi);
   void start();
   void detachView();
}
