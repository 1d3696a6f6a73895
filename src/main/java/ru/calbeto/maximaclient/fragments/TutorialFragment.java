/*
 * Three-page tutorial shown in a ViewFlipper. Two next buttons or horizontal flings move through
 * the pages, and three dot icons mark the current one. The flags onFirstPage and onLastPage come
 * from the flipper's displayed child and keep flings from going past either end. updatePageState
 * refreshes the flags and the dots and hooks the current in-animation, so both are updated again
 * during the flip. The ready button stops the current workflow process, and message code 27 clears
 * a pending location flag on the ServiceBoundProcess and sends FlagMessage(false) to the service.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.Vector;

import ru.calbeto.maximaclient.messages.FlagMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.logging.LogHelper;

public class TutorialFragment extends BaseFragment {
    /**
     * Created at the end of onCreateView, and the touch listener forwards every event to it.
     */
    private GestureDetector gestureDetector;
    ViewFlipper flipper;
    ServiceBoundProcess tutorial;

    Vector<FrameLayout> pages = new Vector<>();
    /**
     * Dot icons in page order, and every index passed to updatePointIndicator must fall inside
     * this list.
     */
    Vector<ImageView> pointIcons = new Vector<>();

    public static TutorialFragment create() {
        return new TutorialFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment__tutorial_new, container, false);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try{
                    gestureDetector.onTouchEvent(event);
                    // Returning true claims the touch, so the detector keeps receiving the later
                    // events it needs to recognize a fling. If forwarding throws, the error is
                    // logged and the event is left unhandled.
                    return true;
                }

                catch (Exception e){
                    LogHelper.logException(e);

                    return false;
                }
            }
        });

        pointIcons.add((ImageView)view.findViewById(R.id.pos_1));
        pointIcons.add((ImageView)view.findViewById(R.id.pos_2));
        pointIcons.add((ImageView)view.findViewById(R.id.pos_3));

        // Marks the first dot, since the flipper starts on child 0.
        updatePointIndicator(0);

        flipper = view.findViewById(R.id.flipper);

        bindNavigationButton(view);

        setClickListenerById(view,R.id.next_button_1,new View.OnClickListener() {
                     @Override public void onClick(View view) {
                        try{
                            flipper.setInAnimation(getContext(), R.anim.flipin);
                            flipper.setOutAnimation(getContext(), R.anim.flipout);

                            // Runs before showNext, so it still sees the old page. The listener it
                            // installs corrects the flags when the animation starts and the dots
                            // when it ends: from page 0, the dots stay on 0 until the flip
                            // finishes and then move to 1.
                            updatePageState();

                            flipper.showNext();
                        }
                        catch (Exception ex){
                            LogHelper.logException(ex);
                        }
                     }
              });

        // Same behaviour as next_button_1.
        setClickListenerById(view,R.id.next_button_2,new View.OnClickListener() {
            @Override public void onClick(View view) {
                try{
                    flipper.setInAnimation(getContext(), R.anim.flipin);
                    flipper.setOutAnimation(getContext(), R.anim.flipout);

                    updatePageState();

                    flipper.showNext();
                }
                catch (Exception ex){
                    LogHelper.logException(ex);
                }
            }
        });

        setClickListenerById(view,R.id.ready,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                // Finishing the tutorial stops whichever workflow process is current.
                WorkflowController.getInstance().stopCurrent();
                }
                catch (Exception e){
                    LogHelper.logException(e);
                }
            }

        });

        // создаем обработчик жестов
        FlingGestureListener listener = new FlingGestureListener();
        // создаем детектор
        gestureDetector = new GestureDetector(getContext(), listener);

        return view;
    }

    boolean onLastPage = false;
    boolean onFirstPage = true;

    private void updatePageState(){
        // Index 2 is the last of the three pages, matching the three dot icons.
        onLastPage = flipper.getDisplayedChild() == 2;
        onFirstPage = flipper.getDisplayedChild() == 0;

        updatePointIndicator(flipper.getDisplayedChild());

        // Each call replaces the single listener on this Animation object with a fresh one.
        flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                onLastPage = flipper.getDisplayedChild() ==  2;
                onFirstPage = flipper.getDisplayedChild() == 0;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updatePointIndicator(flipper.getDisplayedChild());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    void updatePointIndicator(int position) {
        for (int i = 0; i < pointIcons.size();i++){
            // All dots are switched off first so that exactly one ends up on, and a position
            // outside the dot list throws.
            pointIcons.elementAt(i).setImageResource(R.drawable.point_off);
        }

        pointIcons.elementAt(position).setImageResource(R.drawable.point_on);
    }

    @Override
    protected void onMessage(Message2 msg) {
        switch (msg.code){
            case 27: {
                // Acts only while the process exists and its location flag is set, so repeated
                // code 27 messages send FlagMessage(false) once until the flag is set again. super
                // runs in every case.
                if (getTutorialProcess() != null && getTutorialProcess().isLocationPending()) {
                    getTutorialProcess().setLocationPending(false);
                    MaximaServiceWrapper.getInstance().sendMessage(new FlagMessage(false));
                }
            } break;
        }
        super.onMessage(msg);
    }

    ServiceBoundProcess getTutorialProcess(){
        // The process is looked up lazily and cached, and a null result is not cached, so the
        // lookup repeats on the next call.
        if (tutorial == null){
                tutorial =  (ServiceBoundProcess) WorkflowController.getInstance().getProcess(ServiceBoundProcess.class);
        }
        return tutorial;
    }

    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // A fling ending left of its start goes to the next page unless on the last, and one
            // ending to the right goes back unless on the first. Equal x values flip nothing.
            if (event1.getX() > event2.getX()) {
                if (!onLastPage) {
                    flipper.setInAnimation(getContext(), R.anim.left_in);
                    flipper.setOutAnimation(getContext(), R.anim.left_out);

                    flipper.showNext();
                }
            } else if (event1.getX() < event2.getX()) {
                if (!onFirstPage) {
                    flipper.setInAnimation(getContext(), R.anim.right_in);
                    flipper.setOutAnimation(getContext(), R.anim.right_out);

                    flipper.showPrevious();
                }
            }

            // The flip has already happened here, so the flags and dots are read from the new
            // page, and this also runs when no flip took place.
            updatePageState();

            // The base listener returns false, so the fling is reported as not consumed.
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }
}
