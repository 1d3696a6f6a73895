/*
 * Lets the user pick a new cost for the active order from the price list cached for it. The prices
 * are shown as three swipe rows kept in step: a centre row holding every formatted price and two
 * side rows showing its neighbours. The arrow buttons, and drags on a shared cover view, move all
 * three rows by the same step, so they keep one index. Ready sends the centre row's index and the
 * price list to the main workflow process through updateCostForOrder, and if that returns true it
 * refreshes the current workflow step.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.pricing.PriceList;
import ru.calbeto.maximaclient.app.pricing.PriceValue;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.ui.swipe.SwipePager;

public class ChangePriceFragment extends BaseFragment {
    /**
     * The pagers show the active order's quoted prices: buildPriceSteps gives the "less" and
     * "more" rows the price before and after the picked one, at the picked index.
     */
    TextView messageText;
    SwipePager fixedPrices;
    SwipePager morePrices;
    SwipePager lessPrices;
    /**
     * Loaded on first use by getPriceList and reused for this fragment instance, so every call
     * works from the same list.
     */
    PriceList priceList;

    public static ChangePriceFragment newInstance() {
        return new ChangePriceFragment();
    }

    /**
     * Worked example: for items [a, b, c] the loop gives before = ["", a, b], series = [a, b, c]
     * and after = [b, c, ""]. At each index i, before then holds item i-1 and after holds item
     * i+1, with "" at the ends. With one item, each list has one entry. With no items, before and
     * after still hold one "" each while series is empty.
     */
    protected void buildPriceSteps(){
        messageText.setText(getMessage());

        Vector<String> items = getPriceOptions();
        Vector<String> series = new Vector<String>();
        Vector<String> before = new Vector<String>();
        Vector<String> after = new Vector<String>();

        // The leading blank fills the "less" row at index 0, where no lower price exists.
        before.add("");

        for (String item : items) {
            if (series.size() > 0)
                after.add(item);

            // The last item is never added to before, which keeps before the same length as items.
            if (series.size() < items.size() - 1)
                before.add(item);

            series.add(item);
        }

        after.add("");

        // The three rows share one index: the price before, the picked one and the one after.
        lessPrices.setPages(before, getStepSize());
        fixedPrices.setPages(series, getStepSize());
        morePrices.setPages(after, getStepSize());
    }

    String getMessage(){
        // getStepSize is at least 0, so the caption starts from a real index into the formatted
        // prices.
        return getString(R.string.create_order__summary__fixed_price__caption) + ": " + getPriceOptions().elementAt(getStepSize());
    }

    /**
     * The price list that was quoted for the active order, kept under its key in OrderCache.
     */
    PriceList getPriceList(){
        if (priceList == null)
            priceList = OrderCache.getInstance().getOrderContent(getProcess().getActiveOrder().getIdent());
        return priceList;
    }

    /**
     * Formats each PriceValue in list order. This runs several times during setup, and each call
     * builds a new vector.
     */
    Vector<String> getPriceOptions(){
        Vector<String> result = new Vector<String>();
        for (PriceValue value : getPriceList().getItems())
            result.add(value.format());

        return result;
    }

    int getStepSize(){
        // Takes the index that priceList.findIndex reports for null and clamps a negative result
        // to 0, so -1 gives 0 and 3 stays 3. Every pager starts from this index.
        return Math.max(0, getPriceList().findIndex(null));
    }

    private void movePrice(int direction){
        // All three pagers move by the same direction, so their indexes stay equal.
        lessPrices.move(direction);
        fixedPrices.move(direction);
        morePrices.move(direction);
    }

    MainWorkflowProcess getProcess(){
        // Looked up from the controller on each call rather than cached.
        return (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
    }

    /**
     * The screen is shown over the main process's own step, which a refresh shows again.
     */
    @Override
    protected void openMainNavigation() {
        WorkflowController.getInstance().refreshCurrent();
    }

    @Override
    public String getTitle() {
        return "Текущий заказ: изменение стоимости";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__active_order__change_price, container, false);

        messageText = (TextView)v.findViewById(R.id.message_text);

        // The pagers are first built over the full price list, with the side rows offset by one.
        // buildPriceSteps at the end of this method then gives each pager its own list through
        // setPages, at the shared index.
        fixedPrices = new SwipePager(
            v.findViewById(R.id.priceFixedValueContainer),
            (TextView)v.findViewById(R.id.priceFixedValue1),
            (TextView)v.findViewById(R.id.priceFixedValue2),
            (TextView)v.findViewById(R.id.priceFixedValue3),
            getPriceOptions(), getStepSize());

        morePrices = new SwipePager(
                v.findViewById(R.id.morePriceValueContainer),
                (TextView)v.findViewById(R.id.morePriceValue1),
                (TextView)v.findViewById(R.id.morePriceValue2),
                (TextView)v.findViewById(R.id.morePriceValue3),
                getPriceOptions(), getStepSize() + 1);

        lessPrices = new SwipePager(
                v.findViewById(R.id.lessPriceValueContainer),
                (TextView)v.findViewById(R.id.lessPriceValue1),
                (TextView)v.findViewById(R.id.lessPriceValue2),
                (TextView)v.findViewById(R.id.lessPriceValue3),
                getPriceOptions(), getStepSize() - 1);

        v.findViewById(R.id.customPriceCover).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The speed is worked out on the first touch rather than here, because container
                // widths are known only after layout. It stays at 1 until then. Example: a 300 px
                // "less" container against a 400 px fixed one gives 0.75.
                if (NumberUtils.isAlmostEqual(lessPrices.speed, 1d)) {
                    //лениво пересчитаем сдвиг виджетов по отношению ширины обрамлений
                    float delta = ((float) lessPrices.container.getWidth()) / ((float) fixedPrices.container.getWidth());
                    morePrices.speed = delta;
                    lessPrices.speed = delta;
                }

                // Each touch goes to all three pagers in the same order so they follow one drag.
                // Returning true keeps the event on this cover.
                lessPrices.onTouch(view, motionEvent);
                fixedPrices.onTouch(view, motionEvent);
                morePrices.onTouch(view, motionEvent);

                return true;
            }
        });


        View btnMoveLeft = v.findViewById(R.id.move_left);
        btnMoveLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                movePrice(-1);
            }
        });

        View btnMoveRight = v.findViewById(R.id.move_right);
        btnMoveRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                movePrice(1);
            }
        });

        v.findViewById(R.id.btnReady).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The workflow receives the centre pager's index, not a price string, together
                // with the same cached list the strings came from. If updateCostForOrder returns
                // false, the screen stays open.
                if (getProcess().updateCostForOrder(getProcess().getActiveOrder().getIdent(), fixedPrices.getIndex(), getPriceList()))
                    openMainNavigation();
            }
        });

        bindNavigationButton(v);

        // Runs last, after all three pagers exist, because it calls setPages on each of them.
        buildPriceSteps();

        return v;
    }
}
