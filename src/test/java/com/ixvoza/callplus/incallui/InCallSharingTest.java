package com.ixvoza.callplus.incallui;

import android.content.Intent;
import android.net.Uri;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccount;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.android.incallui.Call;
import com.android.incallui.InCallPresenter;
import com.android.incallui.InCallServiceImpl;
import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.CallComposerTest;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * In-call sharing: the in-call screen runs on the plug-in's call list, what the caller shared
 * before the call (subject, importance, location) lands on the matching call, and a change made on
 * the in-call screen (marking the call important) goes to the engine's enriched calling.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallSharingTest {

    private final List<CallPlusCall> mCalls = new ArrayList<>();

    private CallPlusCall activeCall(String number) {
        CallPlusCall call = new CallPlusCall(Call.State.ACTIVE);
        call.setNumber(number);
        mCalls.add(call);
        return call;
    }

    /** The call list outlives a test: its calls end. */
    @After
    public void endCalls() {
        for (CallPlusCall call : mCalls) {
            call.setState(Call.State.DISCONNECTED);
            CallPlusCallList.getInstance().onUpdate(call);
        }
    }

    @Test
    public void inCallScreenShowsTheCallAndItsComposerContent() {
        // The phone binds the in-call service while this is the default phone app.
        Robolectric.buildService(InCallServiceImpl.class).create().get().onBind(new Intent(InCallService.SERVICE_INTERFACE));
        CallPlusCall call = activeCall("+441234567890");
        CallPlusCallList.getInstance().onUpdate(call);

        CallPlusInCallActivity activity = Robolectric.buildActivity(CallPlusInCallActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertSame(activity, InCallPresenter.getInstance().getActivity());
        assertSame(CallPlusCallList.getInstance(), InCallPresenter.getInstance().getCallList());
        assertEquals(InCallPresenter.InCallState.INCALL, InCallPresenter.getInstance().getInCallState());
        assertNotNull(activity.getComposerContentFragment());
    }

    @Test
    public void callPlacedFromTheComposerShowsItsSubjectAndMarkingItImportantTellsTheEngine() throws Exception {
        CallComposerTest.composeSubject("+447400123456", "Running late").findViewById(R.id.call_btn).performClick();
        View screen = phoneDials("+447400123456");
        assertTrue(screen.findViewById(R.id.c_composer_call_subject).isShown());
        assertEquals("Running late", ((TextView) screen.findViewById(R.id.c_composer_call_subject)).getText().toString());
        EngineStandIn.clearEvents();

        screen.findViewById(R.id.c_incall_mark_important_outgoing).performClick();
        // The change goes to the engine from a worker thread.
        EngineTestSupport.await(() -> !EngineStandIn.events().isEmpty());

        assertEquals(1, EngineStandIn.events().size());
        String sent = EngineStandIn.events().get(0);
        assertTrue(sent, sent.matches("callcomposer-late:tel:\\+447400123456:\\d+:true"));
        TextView important = screen.findViewById(R.id.c_incall_importance_outgoing);
        EngineTestSupport.await(important::isShown);
        assertEquals(screen.getContext().getString(R.string.c_important_call), important.getText().toString());

        // The other side answers: the phone moves the call on, and the subject goes with the dialing.
        mPhone.updateCall(phoneCall(android.telecom.Call.STATE_ACTIVE, "+447400123456"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(screen.findViewById(R.id.c_composer_call_subject).isShown());
    }

    @Test
    public void callWithNoSubjectShowsNoSubjectLine() throws Exception {
        EngineTestSupport.awaitAppSetup();
        assertFalse(phoneDials("+447400654321").findViewById(R.id.c_composer_call_subject).isShown());
    }

    private IInCallService mPhone;

    private static ParcelableCall phoneCall(int state, String number) {
        return new ParcelableCall.ParcelableCallBuilder().setId("1").setState(state)
                .setHandle(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)).setChildCallIds(new ArrayList<>())
                .setConferenceableCallIds(new ArrayList<>()).createParcelableCall();
    }

    /** The phone places a call: it binds the in-call service of this, the default phone app, and adds the call; the in-call screen opens. */
    private View phoneDials(String number) throws Exception {
        mPhone = IInCallService.Stub.asInterface(Robolectric.buildService(InCallServiceImpl.class).create().get()
                .onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        mPhone.setInCallAdapter(new IInCallAdapter.Default());
        mPhone.addCall(phoneCall(android.telecom.Call.STATE_DIALING, number));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mCalls.add((CallPlusCall) CallPlusCallList.getInstance().getFirstCall());
        return Robolectric.buildActivity(CallPlusInCallActivity.class).setup().get().getComposerContentFragment().getView();
    }

    @Test
    public void composerInfoGoesToTheCallOfThatNumberAndDirection() {
        CallPlusCall call = activeCall("+441234567890");
        CallPlusCallList.getInstance().onUpdate(call);

        // An incoming share does not match this outgoing call.
        CallPlusCallList.getInstance().updateCallComposerInfo("+441234567890", true, true, "ignored",
                null, null, -1, null);
        assertNull(call.mSubject);

        CallPlusCallList.getInstance().updateCallComposerInfo("+441234567890", false, true, "Running late",
                new Pair<>(51.5, -0.12), null, 7, "Baker Street, 221b, London, United Kingdom");
        assertEquals("Running late", call.mSubject);
        assertTrue(call.mImportant);
        assertEquals(7, call.mFtId);
        assertEquals("Baker Street  221b", call.mLocationAddressStreet);
        assertEquals("London", call.mLocationAddressLocality);
        assertEquals("United Kingdom", call.mLocationAddressCountry);
    }

    @Test
    public void lastManStandingIsTheOtherOfTwoCalls() {
        CallPlusCallList list = CallPlusCallList.getInstance();
        list.onUpdate(activeCall("111"));
        assertNull(list.getLastManStanding("111"));
        CallPlusCall held = activeCall("222");
        held.setState(Call.State.ONHOLD);
        list.onUpdate(held);

        assertEquals(2, list.getRemainingUsersCount());
        assertEquals("222", list.getLastManStanding("111"));
        assertFalse("111".equals(list.getLastManStanding("111")));
    }
}
