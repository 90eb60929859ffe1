/*
 * Order-entry screen for one stock. It shows the live price and its change, offers a price wheel
 * built from market depth, collects price, quantity, modality, order entry and validity, checks
 * them and submits a new order through ApiClient. Socket rows reach updateQuote and
 * updateMarketDepth; the latter keeps buyDepth and sellDepth trimmed to depthLimit and rebuilds
 * the wheel. The order button runs the onClick checks, then calls submitOrder with a remembered or
 * typed pin, and OrderCallback may call submitOrder again or onOrderAccepted. Dialog choices set
 * shared fields that submitOrder later reads.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.PriceWheelAdapter;
import app.api.ApiClient;
import app.api.trade.OrderResult;
import app.api.trade.model.OrderDetail;
import app.data.DataStore;
import app.data.models.AccountInfo;
import app.listeners.BuyDepthComparator;
import app.listeners.BuyTabClickListener;
import app.listeners.OrderConfirmListener;
import app.listeners.OrderPreviewListener;
import app.listeners.SellDepthComparator;
import app.listeners.SellTabClickListener;
import app.listeners.SkipConfirmationListener;
import app.model.DetailRow;
import app.socket.SocketManager;
import app.socket.models.OrderRequest;
import app.socket.models.StockInfo;
import app.ui.dialogs.ConfirmDialog;
import app.ui.dialogs.MessageDialog;
import app.ui.dialogs.PinDialog;
import app.ui.dialogs.SelectionDialog;
import app.ui.widgets.wheel.OnWheelChangedListener;
import app.utils.DecimalDigitsInputFilter;
import app.utils.PreferenceStore;
import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.custom_views.antistatic.spinnerwheel.AbstractWheel;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TradeFragment
  extends BaseFragment
  implements View.OnClickListener
{
  public TextView buyDivider;
  public TextView sellDivider;
  public TextView stockNameCode;
  public TextView stockPrice;
  public TextView tradingLimit;
  public TextView changeText;
  public TextView changePercentText;
  public TextView priceCurrency;
  /**
   * 1 means buy and 2 means sell; submitOrder sends B for 1 and S for anything else. The value is
   * read from the arguments in onCreate, and onCreateView turns 0 into 1.
   */
  public int action;
  /**
   * An integer price from the quote row, turned into text by FormatUtils.formatPrice. It stands in
   * for the last price when no trade has happened.
   */
  public int previousClose;
  /**
   * This value is used only while it is positive; getReferencePrice falls back to previousClose
   * otherwise.
   */
  public int referencePrice;
  public EditText priceEdit;
  public EditText qtyEdit;
  public EditText stopPriceEdit;
  public RelativeLayout validitySpinner;
  public RelativeLayout orderEntrySpinner;
  public TextView validityText;
  public SelectionDialog validityDialog;
  public SelectionDialog orderEntryDialog;
  public TextView pricePrefix;
  public TextView orderEntryText;
  /**
   * Read from the stock_info_model argument. updateQuote writes its upperLimit and lowerLimit,
   * which onClick checks. Its buyPrice, sellPrice and selectedPrice preselect the wheel.
   */
  public StockInfo stockInfo;
  public AbstractWheel priceWheel;
  public AccountInfo accountInfo;
  /**
   * The last price text shown. It is kept so the header animates only when the number actually
   * changes.
   */
  public String lastPriceText;
  public PinDialog pinDialog;
  public SelectionDialog modalityDialog;
  public CheckBox skipCheckBox;
  public Button orderButton;
  public DatePickerDialog datePickerDialog;
  /**
   * Each level is a map of price, qty, total_trx and type, where type is 0 for buy and 1 for sell.
   * The list is null until a full snapshot arrives and again after onDestroyView.
   */
  public ArrayList<Map<String, Integer>> buyDepth;
  /**
   * Created by OrderCallback for the next-day question and dismissed in onDestroyView.
   */
  public ConfirmDialog noticeDialog;
  public ArrayList<Map<String, Integer>> sellDepth;
  public Button buyButton;
  /**
   * A list of String[] entries with the label first. modalityListener clears and refills this same
   * object.
   */
  public ArrayList modalityOptions;
  public Button sellButton;
  public DetailRow detailRow;
  /**
   * Rebuilt on every choice so that the chosen entry carries "1" in its third field and the other
   * carries "0".
   */
  public ArrayList<String[]> orderEntryOptions;
  /**
   * Replaced on each order tap. isValidTickSize and the onClick checks show their errors through
   * it.
   */
  public MessageDialog messageDialog;
  public PriceWheelAdapter priceAdapter;
  public RelativeLayout progressLayout;
  public RelativeLayout orderEntryLayout;
  public RelativeLayout validityLayout;
  public RelativeLayout modalitySpinner;
  public TextView qtyLabel;
  public TextView modalityText;
  public TextView stopPriceLabel;
  /**
   * Not set anywhere in this class; it is copied into OrderDetail by OrderCallback.
   */
  public int sessionCode;
  /**
   * 0 means no trade yet. The change is then shown as a dash, and the stop-limit checks use
   * previousClose instead.
   */
  public int lastDonePrice;
  /**
   * The orderEntry value for IDSS. While it is chosen, taps on the modality spinner are ignored
   * and stop limit is not offered.
   */
  public int idssOrderEntry = 12;
  /**
   * When true, an accepted order opens OrderPreviewFragment; otherwise the order is confirmed
   * straight away through ApiClient.confirmOrder.
   */
  public boolean showPreview = true;
  /**
   * True until the first depth message has filled the price field.
   */
  public boolean initialPriceSet = true;
  /**
   * Parallel to priceAdvice: priceAdvice.get(i) is the best_sell or best_buy label for
   * priceLabels.get(i), and all sell prices come before the buy prices.
   */
  public List<String> priceLabels = null;
  public List<String> priceAdvice = null;
  /**
   * 1001 after choosing Today and 1003 after a weekday GTD date is picked. submitOrder turns these
   * into 1002 and 1004 for next-day resubmits.
   */
  public int orderEntryType = 1001;
  /**
   * 0 for Normal or idssOrderEntry for IDSS. It is sent as the orderentry parameter.
   */
  public int orderEntry = 0;
  /**
   * Set by NextDayListener and cleared by OrderCallback once the reply has been handled.
   */
  public boolean nextDayConfirmed = false;
  /**
   * Becomes true once the user turns the wheel or a preset buy or sell price is matched in a depth
   * side. After that, depth updates no longer move the selection back.
   */
  public boolean priceSelected = false;
  /**
   * The maximum number of levels kept on each side. It comes from the data_size_limit resource and
   * can be replaced by the settings dataSizeLimit in onCreateView.
   */
  public int depthLimit = 3;
  /**
   * -1 until the first wheel rebuild, which sets it to 0 unless a price is already selected, and
   * then clamps it to the label count.
   */
  public int selectedPriceIndex = -1;
  /**
   * The elapsedRealtime of the last accepted order tap, used to ignore a second tap within one
   * second.
   */
  public long lastClickTime = 0L;
  /**
   * Choosing stop limit or Limit rebuilds modalityOptions so that the chosen entry has "1" in its
   * third field. It also shows or hides the stop price row that onClick validates and submitOrder
   * sends.
   */
  public SelectionDialog.Listener modalityListener = new SelectionDialog.Listener()
  {
    @Override
    public void onItemSelected(int position, String[] item)
    {
      if (item != null)
      {
        if (item[0].equals(TradeFragment.this.getString(R.string.stop_limit)))
        {
          // With stop limit chosen, both options stay listed, and the stop price field becomes
          // visible and is required by onClick.
          TradeFragment.this.modalityOptions.clear();
          TradeFragment.this.modalityOptions.add(new String[] { "Limit", "0", "0" });
          TradeFragment.this.modalityOptions.add(new String[] { TradeFragment.this.getString(R.string.stop_limit), "0", "1" });
          TradeFragment.this.stopPriceLabel.setVisibility(View.VISIBLE);
          TradeFragment.this.stopPriceEdit.setVisibility(View.VISIBLE);
          TradeFragment.this.stopPriceLabel.setText(TradeFragment.this.getString(R.string.stop_price));
        }
        else if (item[0].equals("Limit"))
        {
          // With Limit chosen, stop limit is listed again only if the account's stop limit flag is
          // "1". Hiding the field makes submitOrder send an empty stop price.
          TradeFragment.this.modalityOptions.clear();
          TradeFragment.this.modalityOptions.add(new String[] { "Limit", "0", "1" });
          if ((TradeFragment.this.mainActivity.getAccountInfo() != null) && (TradeFragment.this.mainActivity.getAccountInfo().getStopLimitFlag() != null) && (TradeFragment.this.mainActivity.getAccountInfo().getStopLimitFlag().equals("1"))) {
            TradeFragment.this.modalityOptions.add(new String[] { TradeFragment.this.getString(R.string.stop_limit), "0", "0" });
          }
          TradeFragment.this.stopPriceLabel.setVisibility(View.GONE);
          TradeFragment.this.stopPriceEdit.setVisibility(View.GONE);
        }
        TradeFragment.this.modalityDialog.setItems(TradeFragment.this.modalityOptions);
        TradeFragment.this.modalityText.setText(item[0]);
      }
      // The dialog is dismissed even when no item came back.
      TradeFragment.this.modalityDialog.dismiss();
    }

    @Override
    public void onFilter(String text) {}
  };
  /**
   * Choosing Today sets orderEntryType to 1001 at once. Choosing GTD only opens the date picker,
   * and orderEntryType becomes 1003 only when a weekday is set there.
   */
  public SelectionDialog.Listener validityListener = new SelectionDialog.Listener()
  {
    @Override
    public void onItemSelected(int position, String[] item)
    {
      if (item != null)
      {
        if (item[0].equals(TradeFragment.this.getString(R.string.today)))
        {
          TradeFragment.this.validityText.setText(item[0]);
          TradeFragment.this.orderEntryType = 1001;
        }
        else
        {
          TradeFragment.this.datePickerDialog.show(TradeFragment.this.getActivity().getFragmentManager(), "Datepickerdialog");
        }
      }
      TradeFragment.this.validityDialog.dismiss();
    }

    @Override
    public void onFilter(String text) {}
  };

  /**
   * Puts the form back to Normal, Today and Limit with an empty quantity and a hidden stop price,
   * leaving the price as it is. The dialogs are rebuilt so that their lists mark these defaults as
   * chosen again.
   */
  public static void resetOrderForm(TradeFragment fragment)
  {
    fragment.qtyEdit.setText("");
    fragment.orderEntry = 0;
    fragment.validityText.setText(fragment.getString(R.string.today));
    fragment.orderEntryType = 1001;
    fragment.orderEntryText.setText("Normal");
    fragment.setupOrderEntryDialog();
    fragment.setupModalityDialog();
    fragment.modalityText.setText("Limit");
    fragment.setupValidityDialog();
    fragment.stopPriceEdit.setVisibility(View.GONE);
    fragment.stopPriceLabel.setVisibility(View.GONE);
    fragment.setupOrderEntryDialog();
    // Choosing IDSS may have greyed the modality spinner, so its normal fill and stroke are
    // restored.
    GradientDrawable background = (GradientDrawable) fragment.modalitySpinner.getBackground();
    background.setColor(ViewUtils.getAttrColor(fragment.mainActivity, R.attr.account_tab));
    background.setStroke(1, ViewUtils.getAttrColor(fragment.mainActivity, R.attr.stroke_color));
  }

  /**
   * Called once the server has returned an order number, either from OrderCallback or from
   * ProceedListener. With preview on, it opens OrderPreviewFragment with the detail and the pin.
   * Without preview, it confirms by order number through OrderConfirmListener and shows progress.
   * Either way the pin is saved only when remember pin is set.
   */
  public static void onOrderAccepted(TradeFragment fragment, String pin, OrderResult result)
  {
    if (fragment.showPreview)
    {
      fragment.orderButton.setEnabled(true);
      fragment.orderButton.setFocusable(true);
      if (fragment.preferenceStore.isRememberPin()) {
        fragment.preferenceStore.savePin(pin);
      }
      // The preview path does not check the order number; OrderCallback has already required a
      // non-empty one.
      OrderDetail detail = result.detail;
      OrderPreviewFragment previewFragment = new OrderPreviewFragment();
      previewFragment.orderDetail = detail;
      previewFragment.pin = pin;
      previewFragment.listener = new OrderPreviewListener(fragment);
      fragment.mainActivity.openFragment(previewFragment, -1, false);
    }
    else if (result.detail.orderNo.length() > 0)
    {
      if (fragment.preferenceStore.isRememberPin()) {
        fragment.preferenceStore.savePin(pin);
      }
      String orderNo = result.detail.orderNo;
      fragment.progressLayout.setVisibility(View.VISIBLE);
      if (fragment.preferenceStore == null) {
        fragment.preferenceStore = PreferenceStore.getInstance(fragment.mainActivity);
      }
      String userId = fragment.preferenceStore.getUserId();
      // The confirm call uses the user id from preferences and the order number from the reply;
      // OrderConfirmListener receives its result.
      new ApiClient(fragment.mainActivity, 1).confirmOrder(userId, orderNo, new OrderConfirmListener(fragment, pin));
    }
    else
    {
      // On the direct path, an empty order number counts as a failed trade and the button is
      // enabled again.
      fragment.showMessage(fragment.getString(R.string.error_trade));
      fragment.orderButton.setEnabled(true);
      fragment.orderButton.setFocusable(true);
    }
  }

  /**
   * Merges one depth message into buyDepth and sellDepth, then rebuilds the price wheel and
   * chooses a price. Messages for another stock index are ignored. The prices, quantities and
   * transactions lists hold buyCount buy levels first, followed by the sell levels.
   */
  public void updateMarketDepth(DetailRow row)
  {
    if (isAdded())
    {
      // The index is compared as a string because stockIndex is kept as a String.
      String index = String.valueOf(row.values.get("1"));
      if (stockInfo.stockIndex.equals(index))
      {
        int buyCount = Integer.parseInt(String.valueOf(row.values.get("79")));
        int sellCount = Integer.parseInt(String.valueOf(row.values.get("80")));
        Integer.parseInt(String.valueOf(row.values.get("153")));
        // Any value other than 1 keeps the existing lists. 0 is treated as an incremental update
        // below, and other values only append.
        int updateType = (Integer) row.values.get("71");
        ArrayList prices = (ArrayList) row.values.get("209");
        ArrayList quantities = (ArrayList) row.values.get("210");
        ArrayList transactions = (ArrayList) row.values.get("91");
        // The reference price changes only when the message carries one; otherwise the old value
        // stays.
        if (row.values.get("152") != null) {
          referencePrice = (Integer) row.values.get("152");
        }
        // 1 means a full snapshot, so both sides start over
        if (updateType == 1)
        {
          buyDepth = new ArrayList<>();
          this.sellDepth = new ArrayList<>();
        }
        // A null list means no full snapshot has arrived since the view was created, so updates to
        // this side are skipped until one does.
        if ((buyDepth != null) && (buyCount > 0))
        {
          for (int i = 0; i < buyCount; i++)
          {
            HashMap map = new HashMap<>();
            map.put("price", prices.get(i));
            map.put("qty", quantities.get(i));
            map.put("total_trx", transactions.get(i));
            map.put("type", 0);
            // Levels are matched by price alone.
            int depthIndex = findDepthIndex("buy", (Integer) prices.get(i));
            // In an incremental update, a listed price is replaced, or removed when both qty and
            // total_trx are 0. An unlisted price of 0 is skipped, and everything else, including
            // every level of a snapshot, is appended. Example: an update with price 1500, qty 0
            // and trx 0, where 1500 sits at index 2, removes index 2.
            if ((updateType == 0) && ((depthIndex != -1) || (((Integer) prices.get(i)).intValue() == 0)))
            {
              // a zero-price level that is not listed has nothing to change
              if (depthIndex == -1) {
                continue;
              }
              if ((((Integer) quantities.get(i)).intValue() == 0) && (((Integer) transactions.get(i)).intValue() == 0)) {
                buyDepth.remove(depthIndex);
              } else {
                buyDepth.set(depthIndex, map);
              }
            }
            else
            {
              // Appending does not look for a duplicate price: a snapshot has just emptied the
              // list, and in an update the price was not found.
              buyDepth.add(map);
            }
          }
          ArrayList<Map<String, Integer>> buys = buyDepth;
          // The loop runs backwards so that a removal does not shift entries still to be visited.
          for (int i = buys.size() - 1; i >= 0; i--)
          {
            Map<String, Integer> map = buys.get(i);
            if ((map.get("price").intValue() == 0) && (map.get("qty").intValue() == 0)) {
              buys.remove(i);
            }
          }
          // The list is sorted with BuyDepthComparator before it is cut, so the levels kept are
          // the first ones in that order. Example: with depthLimit 3 and 5 levels after sorting,
          // the last 2 are removed.
          Collections.sort(buys, new BuyDepthComparator(this));
          if (buys.size() > depthLimit)
          {
            int excess = buys.size() - depthLimit;
            for (int i = 0; i < excess; i++) {
              buys.remove(buys.size() - 1);
            }
          }
          // After the cut, zero-price levels that still hold a quantity are removed too, so a side
          // can end with fewer than depthLimit levels.
          for (int i = buys.size() - 1; i >= 0; i--)
          {
            Map<String, Integer> map = buys.get(i);
            if ((map.get("price").intValue() == 0) && (map.get("qty").intValue() > 0)) {
              buys.remove(i);
            }
          }
          buyDepth = buys;
        }
        // sellCount only decides whether this block runs. The loop itself goes from buyCount to
        // the end of quantities.
        if ((this.sellDepth != null) && (sellCount > 0))
        {
          // sell entries follow the buy entries in the same lists
          for (; buyCount < quantities.size(); buyCount++)
          {
            // buyCount is reused as the running index into the shared lists. Example: with 3 buy
            // levels and 6 entries, indexes 3 to 5 are the sell levels.
            HashMap map = new HashMap<>();
            map.put("price", prices.get(buyCount));
            map.put("qty", quantities.get(buyCount));
            map.put("total_trx", transactions.get(buyCount));
            map.put("type", 1);
            int depthIndex = findDepthIndex("sell", (Integer) prices.get(buyCount));
            if ((updateType == 0) && ((depthIndex != -1) || (((Integer) prices.get(buyCount)).intValue() == 0)))
            {
              if (depthIndex == -1) {
                continue;
              }
              if ((((Integer) quantities.get(buyCount)).intValue() == 0) && (((Integer) transactions.get(buyCount)).intValue() == 0)) {
                this.sellDepth.remove(depthIndex);
              } else {
                this.sellDepth.set(depthIndex, map);
              }
            }
            else
            {
              this.sellDepth.add(map);
            }
          }
          // The same remove, sort, cut and remove passes as on the buy side, using
          // SellDepthComparator.
          ArrayList<Map<String, Integer>> sells = this.sellDepth;
          for (int i = sells.size() - 1; i >= 0; i--)
          {
            Map<String, Integer> map = sells.get(i);
            if ((map.get("price").intValue() == 0) && (map.get("qty").intValue() == 0)) {
              sells.remove(i);
            }
          }
          Collections.sort(sells, new SellDepthComparator(this));
          if (sells.size() > depthLimit)
          {
            int excess = sells.size() - depthLimit;
            for (int i = 0; i < excess; i++) {
              sells.remove(sells.size() - 1);
            }
          }
          for (int i = sells.size() - 1; i >= 0; i--)
          {
            Map<String, Integer> map = sells.get(i);
            if ((map.get("price").intValue() == 0) && (map.get("qty").intValue() > 0)) {
              sells.remove(i);
            }
          }
          this.sellDepth = sells;
        }
        // The wheel is rebuilt on every message for this stock, even when neither side changed.
        updatePriceWheel();
        // Only the first depth message fills the price field. It uses the wheel selection when
        // there are labels, otherwise the shown last price unless that is still a dash.
        if (initialPriceSet)
        {
          initialPriceSet = false;
          List<String> labels = this.priceLabels;
          if ((labels != null) && (labels.size() > 0))
          {
            // updatePriceWheel has just clamped selectedPriceIndex to the label range.
            priceWheel.setCurrentItem(selectedPriceIndex);
            priceEdit.setText(this.priceLabels.get(selectedPriceIndex));
            pricePrefix.setText(this.priceAdvice.get(selectedPriceIndex));
          }
          else
          {
            TextView view = stockPrice;
            if ((view != null) && (!view.getText().toString().equals("-"))) {
              priceEdit.setText(stockPrice.getText().toString());
            }
          }
        }
        // Until the user picks a price, the stock's selectedPrice, then its sellPrice for a sell
        // or its buyPrice otherwise, moves the wheel to a matching label. The loops do not stop at
        // a match, so the last matching index wins, and a later list overrides an earlier one.
        if ((!priceSelected) && (this.priceLabels != null))
        {
          if (stockInfo.selectedPrice != null)
          {
            for (int i = 0; i < this.priceLabels.size(); i++)
            {
              if (this.priceLabels.get(i).equals(stockInfo.selectedPrice))
              {
                selectedPriceIndex = i;
                priceWheel.setCurrentItem(i);
                pricePrefix.setText(this.priceAdvice.get(selectedPriceIndex));
              }
            }
          }
          if (action == 2)
          {
            if (stockInfo.sellPrice != null)
            {
              for (int i = 0; i < this.priceLabels.size(); i++)
              {
                if (this.priceLabels.get(i).equals(stockInfo.sellPrice))
                {
                  selectedPriceIndex = i;
                  priceWheel.setCurrentItem(i);
                  pricePrefix.setText(this.priceAdvice.get(selectedPriceIndex));
                }
              }
            }
          }
          else if (stockInfo.buyPrice != null)
          {
            for (int i = 0; i < this.priceLabels.size(); i++)
            {
              if (this.priceLabels.get(i).equals(stockInfo.buyPrice))
              {
                selectedPriceIndex = i;
                priceWheel.setCurrentItem(i);
                pricePrefix.setText(this.priceAdvice.get(selectedPriceIndex));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Refreshes the price header from a quote row for this stock: the limits, the last price,
   * colours measured against the reference price, and the change and percent texts. The progress
   * view is hidden for every row, including rows for other stocks.
   */
  public void updateQuote(DetailRow row)
  {
    if (isAdded())
    {
      RelativeLayout progress = this.progressLayout;
      if (progress != null) {
        progress.setVisibility(View.GONE);
      }
      // Requires stockInfo.stockIndex to be numeric, because it is parsed for the comparison.
      if ((stockInfo != null) && (((Integer) row.values.get("1")).intValue() == Integer.parseInt(stockInfo.stockIndex)))
      {
        // Both limits are rewritten as formatted text when either one is present. onClick later
        // parses them as doubles.
        if ((row.values.get("83") != null) || (row.values.get("84") != null))
        {
          stockInfo.upperLimit = FormatUtils.formatPrice((Integer) row.values.get("83"));
          stockInfo.lowerLimit = FormatUtils.formatPrice((Integer) row.values.get("84"));
        }
        // Without a last price in the row, nothing else in the header changes.
        if (row.values.get("87") != null)
        {
          lastDonePrice = (Integer) row.values.get("87");
          int price = (Integer) row.values.get("87");
          previousClose = (Integer) row.values.get("153");
          if (row.values.get("152") != null) {
            referencePrice = (Integer) row.values.get("152");
          }
          // A last price of 0 means no trade yet, so the previous close is shown in its place.
          if (price == 0) {
            price = previousClose;
          }
          // The first quote only sets the text. Later quotes animate the three texts only when the
          // parsed numbers differ, so texts that differ only in trailing zeros do not animate.
          if (lastPriceText == null)
          {
            lastPriceText = FormatUtils.formatPrice(price);
            stockPrice.setText(FormatUtils.formatPrice(price));
          }
          else
          {
            String priceText = FormatUtils.formatPrice(price);
            if (Float.parseFloat(lastPriceText) != Float.parseFloat(priceText))
            {
              lastPriceText = priceText;
              Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_slide_down);
              animation.setDuration(500L);
              stockPrice.startAnimation(animation);
              changeText.startAnimation(animation);
              changePercentText.startAnimation(animation);
            }
            stockPrice.setText(priceText);
          }
          // The reference is referencePrice when positive, else the previous close, and colour,
          // change and percent are all measured from it. Example: price 1500 with reference 1450
          // gives a change of 50 and the up colour.
          int reference = getReferencePrice(previousClose);
          TextView textView = stockPrice;
          MainActivity activity = mainActivity;
          textView.setTextColor(price > reference
              ? ViewUtils.getAttrColor(activity, R.attr.up_text_color)
              : price < reference
              ? ViewUtils.getAttrColor(activity, R.attr.down_text_color)
              : ViewUtils.getAttrColor(activity, R.attr.unchange_text_color));
          String percentText;
          // The percent is a dash before the first trade, 0.00% when the reference is 0, and
          // otherwise FormatUtils.percentChange of price against reference.
          if (price != 0)
          {
            if (lastDonePrice == 0) {
              percentText = "-";
            } else if (reference != 0) {
              percentText = String.valueOf(FormatUtils.percentChange(price, reference));
            } else {
              percentText = "0.00%";
            }
          }
          else
          {
            percentText = "0.00%";
          }
          int change = price - reference;
          String changeValue;
          // Before the first trade the change text is a dash, but its colour is still chosen from
          // price minus reference.
          if (lastDonePrice == 0) {
            changeValue = "-";
          } else {
            changeValue = String.valueOf(FormatUtils.formatPrice(change));
          }
          TextView percentView;
          int color;
          if (change > 0)
          {
            // Only a positive change gets an explicit plus sign.
            changeValue = "+" + changeValue;
            changeText.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.up_text_color));
            percentView = changePercentText;
            color = ViewUtils.getAttrColor(mainActivity, R.attr.up_text_color);
          }
          else if (change < 0)
          {
            changeText.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.down_text_color));
            percentView = changePercentText;
            color = ViewUtils.getAttrColor(mainActivity, R.attr.down_text_color);
          }
          else
          {
            changeText.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.unchange_text_color));
            percentView = changePercentText;
            color = ViewUtils.getAttrColor(mainActivity, R.attr.unchange_text_color);
          }
          percentView.setTextColor(color);
          // This branch is reached only when both the last price and the previous close are 0; it
          // overrides the texts and colours set above.
          if (price == 0)
          {
            stockPrice.setText(FormatUtils.formatPrice(previousClose));
            changeText.setText("-");
            changePercentText.setText("-");
            stockPrice.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.unchange_text_color));
            changeText.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.unchange_text_color));
            changePercentText.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.unchange_text_color));
          }
          else if (changeValue.equals("0.000"))
          {
            // A change that formats as 0.000 shows dashes instead of a zero change.
            changeText.setText("-");
            changePercentText.setText("-");
          }
          else
          {
            changeText.setText(changeValue);
            changePercentText.setText(percentText);
          }
        }
      }
    }
  }

  /**
   * Shows a message that cannot be cancelled. On close, unless stayOnScreen is set, it resets the
   * form through refresh() and leaves the screen with onBackPressed.
   */
  public void showResultDialog(String message, final boolean stayOnScreen)
  {
    MessageDialog dialog = new MessageDialog(mainActivity);
    dialog.message = message;
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.listener = new MessageDialog.Listener()
    {
      @Override
      public void onClose()
      {
        if (!stayOnScreen)
        {
          TradeFragment.this.refresh();
          TradeFragment.this.mainActivity.onBackPressed();
        }
      }
    };
    dialog.show();
  }

  /**
   * Builds an OrderRequest from the form and sends it as a neworderadvanced request, and
   * OrderCallback handles the reply. nextDate is null for a normal submit and holds the stored
   * next trade date when NextDayListener resubmits. Nothing happens without accountInfo. The order
   * button is disabled here and enabled again by the callbacks.
   */
  public final void submitOrder(String pin, String nextDate)
  {
    if (this.accountInfo != null)
    {
      progressLayout.setVisibility(View.VISIBLE);
      OrderRequest request = new OrderRequest();
      if (preferenceStore == null) {
        preferenceStore = PreferenceStore.getInstance(mainActivity);
      }
      // The user id comes from preferences, while the broker and client codes come from the
      // current account.
      request.userId = preferenceStore.getUserId();
      AccountInfo account = this.accountInfo;
      request.brokerId = account.brokerId;
      request.clientCode = account.clientCode;
      request.side = action == 1 ? "B" : "S";
      request.stockCode = stockInfo.stockCode;
      // The quantity is sent exactly as typed; onClick only checks that it is not empty.
      request.quantity = qtyEdit.getText().toString();
      // Prices below 10 are sent with three decimals and others with two, so 5.5 is sent as 5.500
      // and 12.5 as 12.50. A price that cannot be parsed throws here.
      double parsedPrice = Double.parseDouble(priceEdit.getText().toString());
      String priceText = priceEdit.getText().toString();
      String formattedPrice;
      if (parsedPrice < 10.0) {
        formattedPrice = String.format("%.3f", Double.parseDouble(priceText));
      } else {
        formattedPrice = String.format("%.2f", Double.parseDouble(priceText));
      }
      request.price = formattedPrice;
      // The stop price follows the same three-or-two-decimal rule, and is an empty string while
      // the field is hidden.
      if (stopPriceEdit.getVisibility() == View.VISIBLE) {
        request.stopPrice = Double.parseDouble(stopPriceEdit.getText().toString()) < 10.0
            ? String.format("%.3f", Double.valueOf(Double.parseDouble(stopPriceEdit.getText().toString())))
            : String.format("%.2f", Double.valueOf(Double.parseDouble(stopPriceEdit.getText().toString())));
      } else {
        request.stopPrice = "";
      }
      // An empty or missing modality text counts as Limit.
      TextView modalityView = this.modalityText;
      String modality;
      if ((modalityView != null) && (!modalityView.getText().toString().equals(""))) {
        modality = this.modalityText.getText().toString();
      } else {
        modality = "Limit";
      }
      // The stop_limit text maps to "4"; Limit and any other text map to "2".
      request.modality = (modality.equals("Limit") || !modality.equals(getString(R.string.stop_limit))) ? "2" : "4";
      int type = this.orderEntryType;
      request.requestType = type;
      // Next-day Today orders take nextDate as their expiry, while GTD orders send the picked
      // date. A plain GTD order gets validity 6 and a plain Today order gets validity 0; next-day
      // orders get their validity in the block below.
      if (nextDate != null)
      {
        if (type == 1001) {
          request.expiryDate = nextDate;
        } else if (type == 1003) {
          request.expiryDate = getSelectedDate();
        }
      }
      else if (type == 1003)
      {
        request.expiryDate = getSelectedDate();
        request.validity = "6";
      }
      else
      {
        request.validity = "0";
      }
      // A next-day resubmit changes the request type, 1003 to 1004 and 1001 to 1002, and sets the
      // order date to nextDate. OrderCallback compares that date with the current trade date when
      // labelling the order.
      if (nextDate != null)
      {
        int currentType = this.orderEntryType;
        if (currentType == 1003)
        {
          request.requestType = 1004;
          request.validity = "6";
        }
        else if (currentType == 1001)
        {
          request.requestType = 1002;
          request.validity = "0";
        }
        request.orderDate = nextDate;
      }
      request.stockName = stockInfo.stockName;
      // The currency comes from detailRow, which setDetailRow must have set before the order is
      // placed.
      request.currency = detailRow.get("180");
      String.valueOf(sessionCode);
      request.orderEntry = String.valueOf(orderEntry);
      // The button stays disabled until OrderCallback or a later dialog enables it again.
      orderButton.setEnabled(false);
      orderButton.setFocusable(false);
      Context context = mainActivity;
      ApiClient apiClient = new ApiClient(context, 1);
      OrderCallback orderCallback = new OrderCallback(this, request, pin);
      // Only the value returned by FormatUtils.encrypt, using the EN_KEY string resource, goes
      // into the request; the plain pin stays in OrderCallback.
      String encryptedPin = FormatUtils.encrypt(pin, context.getString(R.string.EN_KEY));
      // A LinkedHashMap keeps the parameters in the order they are put.
      LinkedHashMap<String, String> map = new LinkedHashMap<>();
      map.put("", "neworderadvanced");
      map.put("msg", "6");
      map.put("serial", "1");
      map.put("uid", request.userId);
      map.put("bid", request.brokerId);
      map.put("pwd", encryptedPin);
      map.put("clnt", request.clientCode);
      map.put("orderType", request.side);
      map.put("sCode", request.stockCode);
      map.put("lot", request.quantity);
      map.put("price", request.price);
      map.put("hlg", "0");
      map.put("currency", request.currency);
      map.put("exchange", "BM");
      map.put("lotsize", "0");
      map.put("modality", request.modality);
      map.put("orderentry", request.orderEntry);
      map.put("ordervalidity", request.validity);
      map.put("sname", request.stockName);
      map.put("stopprice", request.stopPrice);
      // triggerparam follows the modality code: "2" gives "0" and "4" gives "3".
      if (request.modality.equals("2")) {
        map.put("triggerparam", "0");
      } else if (request.modality.equals("4")) {
        map.put("triggerparam", "3");
      } else if (request.modality.equals("L")) {
        map.put("triggerparam", "6");
      }
      map.put("triggersession", "0");
      // orderdate is sent for both next-day types and expdate for both GTD types, while a plain
      // Today order (1001) sends neither.
      switch (request.requestType)
      {
      case 1002:
        map.put("orderdate", request.orderDate);
        break;
      case 1004:
        map.put("orderdate", request.orderDate);
        // falls through: a next-day GTD order carries both dates
      case 1003:
        map.put("expdate", request.expiryDate);
        break;
      default:
        break;
      }
      // The callback must be in place before enqueue, so the reply reaches OrderCallback.
      apiClient.callback = orderCallback;
      apiClient.enqueue(apiClient.service.requestSendNewOrder(map));
    }
  }

  /**
   * Routes taps. The validity and order entry spinners open their dialogs, the modality spinner
   * opens its dialog unless IDSS is chosen, and the order button checks the form and then submits.
   */
  @Override
  public void onClick(View view)
  {
    Dialog dialog;
    switch (view.getId())
    {
    case R.id.cspinner:
      dialog = validityDialog;
      break;
    case R.id.mod_spin:
      if (orderEntry != idssOrderEntry)
      {
        dialog = modalityDialog;
        break;
      }
      return;
    case R.id.order_btn:
      // A tap within 1000 ms of the last accepted one is ignored, so a quick double tap does not
      // start two submits.
      if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
        return;
      }
      // The time is recorded only for taps that pass the check, so a stream of fast taps cannot
      // keep pushing the window forward.
      lastClickTime = SystemClock.elapsedRealtime();
      try
      {
        if (priceEdit.getText().toString().length() == 0)
        {
          showMessage(getString(R.string.insert_price));
          return;
        }
        if (qtyEdit.getText().toString().length() == 0)
        {
          showMessage(getString(R.string.insert_qty));
          return;
        }
        // When the stop field is shown and empty, the message is chosen from the current label
        // text.
        if ((stopPriceEdit.getVisibility() == View.VISIBLE) && (stopPriceEdit.getText().toString().length() == 0))
        {
          String message = "";
          if (stopPriceLabel.getText().toString().equals(getString(R.string.stop_price))) {
            message = "Please insert Stop Price";
          } else if (stopPriceLabel.getText().toString().equals(getString(R.string.trigger_price))) {
            message = "Please insert Trigger Price";
          }
          showMessage(message);
          return;
        }
        String priceText = priceEdit.getText().toString();
        String stopPriceText = stopPriceEdit.getText().toString();
        // A new dialog is made for each tap, and every check below shows its error through it.
        this.messageDialog = new MessageDialog(getActivity());
        StockInfo info = stockInfo;
        String upperLimit = info.upperLimit;
        String lowerLimit = info.lowerLimit;
        String boardCode = info.boardCode;
        // The tick size of the price is checked for every board except Exchange Traded Fund. The
        // stop price, when shown, is checked on every board. isValidTickSize shows its own message
        // before returning false.
        if ((!getBoardName().equals("Exchange Traded Fund")) && (!isValidTickSize(priceText))) {
          return;
        }
        if ((stopPriceEdit.getVisibility() == View.VISIBLE) && (!isValidTickSize(stopPriceText))) {
          return;
        }
        // When the stop field is hidden and empty, stopPrice stays 0.0; it is compared only while
        // the field is shown.
        double stopPrice = 0.0;
        double price = 0.0;
        try
        {
          price = Double.parseDouble(priceText);
        }
        catch (Exception e) {}
        try
        {
          stopPrice = Double.parseDouble(stopPriceText);
        }
        catch (Exception e) {}
        int lastDone = lastDonePrice;
        // The last done price, or the previous close before any trade, is turned into a number
        // through its formatted text so that it is on the same scale as the typed price.
        double lastDoneValue = Double.parseDouble(FormatUtils.formatPrice(lastDone == 0 ? previousClose : lastDone));
        // For a buy stop limit, the order price must be at least the stop price, and the stop
        // price must be above the last done price. Example: last done 1.50, stop 1.55 and price
        // 1.56 pass, while a stop of 1.50 fails.
        if ((action == 1) && (stopPriceEdit.getVisibility() == View.VISIBLE))
        {
          if (modalityText.getText().toString().equals(getString(R.string.stop_limit)))
          {
            if (stopPrice > price)
            {
              MessageDialog errorDialog = this.messageDialog;
              errorDialog.message = "Order Price must be above or equal to Stop Price.";
              errorDialog.show();
              return;
            }
            if (stopPrice <= lastDoneValue)
            {
              MessageDialog errorDialog = this.messageDialog;
              errorDialog.message = "Stop Price must be above Last Done Price.";
              errorDialog.show();
              return;
            }
          }
        }
        else if ((action == 2) && (stopPriceEdit.getVisibility() == View.VISIBLE) && (modalityText.getText().toString().equals(getString(R.string.stop_limit))))
        {
          // A sell stop limit mirrors the buy rule: the order price must be at most the stop
          // price, and the stop price must be below the last done price.
          if (stopPrice < price)
          {
            MessageDialog errorDialog = this.messageDialog;
            errorDialog.message = "Order Price must be below or equal to Stop Price.";
            errorDialog.show();
            return;
          }
          if (stopPrice >= lastDoneValue)
          {
            MessageDialog errorDialog = this.messageDialog;
            errorDialog.message = "Stop Price must be below Last Done Price.";
            errorDialog.show();
            return;
          }
        }
        // The limits are the texts written by updateQuote. If they cannot be parsed, the exception
        // reaches the catch below, which shows error_trade.
        if (price > Double.parseDouble(upperLimit))
        {
          this.messageDialog.message = "Price entered is above limit.\nMaximum allowed is MYR " + upperLimit;
          this.messageDialog.show();
          return;
        }
        if (price < Double.parseDouble(lowerLimit))
        {
          this.messageDialog.message = "Price entered is below limit.\nMinimum allowed is MYR " + lowerLimit;
          this.messageDialog.show();
          return;
        }
        if (preferenceStore == null) {
          preferenceStore = PreferenceStore.getInstance(mainActivity);
        }
        // A remembered, non-empty pin submits at once with no pin dialog, after the keyboard is
        // hidden.
        if ((preferenceStore.isRememberPin()) && (preferenceStore.getPin() != null) && (preferenceStore.getPin().length() > 0))
        {
          priceEdit.requestFocus();
          ViewUtils.hideKeyboard(mainActivity, priceEdit);
          submitOrder(preferenceStore.getPin(), null);
          return;
        }
        showPinDialog();
        return;
      }
      catch (Exception e)
      {
        // Any exception during the checks or the submit, such as a number that cannot be parsed,
        // ends with the generic error_trade message.
        e.printStackTrace();
        showMessage(getString(R.string.error_trade));
        return;
      }
    case R.id.order_entry_spinner:
      dialog = orderEntryDialog;
      break;
    default:
      return;
    }
    // Only the spinner cases reach this line; the order button and unknown ids return earlier.
    dialog.show();
  }

  /**
   * Inflates the form, binds and themes its views, reads the stock from the arguments and sets
   * depthLimit. It then styles the buy and sell tabs for the current action, wires listeners and
   * dialogs, shows progress and subscribes to depth and quotes. Streaming mode subscribes with
   * setting 1 and other modes with 2.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
  {
    View view = inflater.inflate(R.layout.fragment_trade, group, false);
    accountInfo = mainActivity.getAccountInfo();
    if (getArguments() != null) {
      stockInfo = (StockInfo) getArguments().getSerializable("stock_info_model");
    }
    progressLayout = (RelativeLayout) view.findViewById(R.id.progresLayout);
    RelativeLayout pickerLayout = (RelativeLayout) view.findViewById(R.id.picker_layout);
    buyDivider = (TextView) view.findViewById(R.id.buyButtonDivider);
    sellDivider = (TextView) view.findViewById(R.id.sellButtonDivider);
    skipCheckBox = (CheckBox) view.findViewById(R.id.skipConfirmation);
    skipCheckBox.setTypeface(ViewUtils.getInstance().getTypeface(mainActivity, "font/Roboto-Medium.ttf"));
    orderButton = (Button) view.findViewById(R.id.order_btn);
    orderButton.setTypeface(ViewUtils.getInstance().getTypeface(mainActivity, "font/Roboto-Medium.ttf"));
    priceCurrency = (TextView) view.findViewById(R.id.price_currency);
    validitySpinner = (RelativeLayout) view.findViewById(R.id.cspinner);
    validityText = (TextView) view.findViewById(R.id.text_spinner);
    this.buyButton = (Button) view.findViewById(R.id.trade_buy_button);
    sellButton = (Button) view.findViewById(R.id.trade_sell_button);
    this.buyButton.setTypeface(ViewUtils.getInstance().getTypeface(mainActivity, "font/Roboto-Medium.ttf"));
    sellButton.setTypeface(ViewUtils.getInstance().getTypeface(mainActivity, "font/Roboto-Medium.ttf"));
    priceEdit = (EditText) view.findViewById(R.id.trade_price_edit_text);
    qtyEdit = (EditText) view.findViewById(R.id.trade_qty_edit_text);
    priceEdit.setTypeface(ViewUtils.getInstance().getTypeface(mainActivity, "font/Roboto-Medium.ttf"));
    qtyEdit.setTypeface(ViewUtils.getInstance().getTypeface(mainActivity, "font/Roboto-Medium.ttf"));
    stockNameCode = (TextView) view.findViewById(R.id.buy_screen_stock_name_code);
    stockPrice = (TextView) view.findViewById(R.id.buy_screen_stock_price);
    tradingLimit = (TextView) view.findViewById(R.id.trading_limit);
    changeText = (TextView) view.findViewById(R.id.buy_screen_change_text);
    changePercentText = (TextView) view.findViewById(R.id.buy_screen_change_percent_text);
    pricePrefix = (TextView) view.findViewById(R.id.picker_prefix);
    priceWheel = (AbstractWheel) view.findViewById(R.id.pricePicker);
    qtyLabel = (TextView) view.findViewById(R.id.lblQty);
    priceCurrency = (TextView) view.findViewById(R.id.price_currency);
    orderEntryText = (TextView) view.findViewById(R.id.order_entry_spinner_txt);
    orderEntryLayout = (RelativeLayout) view.findViewById(R.id.order_entry_lay);
    validityLayout = (RelativeLayout) view.findViewById(R.id.validity_lay);
    orderEntrySpinner = (RelativeLayout) view.findViewById(R.id.order_entry_spinner);
    orderEntrySpinner.setOnClickListener(this);
    RelativeLayout modalityLayout = (RelativeLayout) view.findViewById(R.id.modality_lay);
    modalityText = (TextView) view.findViewById(R.id.text_mod_spin);
    modalitySpinner = (RelativeLayout) view.findViewById(R.id.mod_spin);
    stopPriceLabel = (TextView) view.findViewById(R.id.stop_price);
    stopPriceEdit = (EditText) view.findViewById(R.id.stop_price_edit_text);
    ((GradientDrawable) orderButton.getBackground()).setColor(ViewUtils.getAttrColor(mainActivity, R.attr.header_bar_color));
    GradientDrawable priceBackground = (GradientDrawable) priceEdit.getBackground();
    priceBackground.setColor(ViewUtils.getAttrColor(mainActivity, R.attr.account_tab));
    priceEdit.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.text_color1));
    priceBackground.setStroke(1, ViewUtils.getAttrColor(mainActivity, R.attr.stroke_color));
    GradientDrawable qtyBackground = (GradientDrawable) qtyEdit.getBackground();
    qtyBackground.setColor(ViewUtils.getAttrColor(mainActivity, R.attr.account_tab));
    qtyEdit.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.text_color1));
    qtyBackground.setStroke(1, ViewUtils.getAttrColor(mainActivity, R.attr.stroke_color));
    GradientDrawable validityBackground = (GradientDrawable) validitySpinner.getBackground();
    validityBackground.setColor(ViewUtils.getAttrColor(mainActivity, R.attr.account_tab));
    validityBackground.setStroke(1, ViewUtils.getAttrColor(mainActivity, R.attr.stroke_color));
    GradientDrawable orderEntryBackground = (GradientDrawable) orderEntrySpinner.getBackground();
    orderEntryBackground.setColor(ViewUtils.getAttrColor(mainActivity, R.attr.account_tab));
    orderEntryBackground.setStroke(1, ViewUtils.getAttrColor(mainActivity, R.attr.stroke_color));
    GradientDrawable stopPriceBackground = (GradientDrawable) stopPriceEdit.getBackground();
    stopPriceBackground.setColor(ViewUtils.getAttrColor(mainActivity, R.attr.account_tab));
    stopPriceEdit.setTextColor(ViewUtils.getAttrColor(mainActivity, R.attr.text_color1));
    stopPriceBackground.setStroke(1, ViewUtils.getAttrColor(mainActivity, R.attr.stroke_color));
    // The wheel background is a top-to-bottom gradient of three theme colours with square corners.
    GradientDrawable pickerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ViewUtils.getAttrColor(mainActivity, R.attr.picker_top_layer), ViewUtils.getAttrColor(mainActivity, R.attr.picker_center_layer), ViewUtils.getAttrColor(mainActivity, R.attr.picker_bottom_layer) });
    pickerBackground.setCornerRadius(0.0F);
    pickerLayout.setBackground(pickerBackground);
    ((GradientDrawable) pickerLayout.getBackground()).setStroke(1, ViewUtils.getAttrColor(mainActivity, R.attr.diverder_color));
    // The resource value is replaced by a non-empty dataSizeLimit from settings. When no settings
    // exist yet they are requested, and the resource value holds for this view.
    depthLimit = getResources().getInteger(R.integer.data_size_limit);
    DataStore dataStore = DataStore.getInstance(mainActivity);
    if (dataStore.getSettings() != null)
    {
      if ((dataStore.getSettings().dataSizeLimit != null) && (dataStore.getSettings().dataSizeLimit.length() > 0)) {
        depthLimit = Integer.parseInt(dataStore.getSettings().dataSizeLimit);
      }
    }
    else
    {
      mainActivity.requestSettings();
    }
    // Without an account the form is view-only: the order button and the skip checkbox are hidden.
    if (mainActivity.getAccountInfo() == null)
    {
      skipCheckBox.setVisibility(View.GONE);
      orderButton.setVisibility(View.GONE);
    }
    // The modality text from the layout decides whether the stop price row starts hidden.
    if (modalityText.getText().toString().equals("Limit"))
    {
      stopPriceEdit.setVisibility(View.GONE);
      stopPriceLabel.setVisibility(View.GONE);
    }
    qtyLabel.setText(getString(R.string.quantity_label));
    if (stockInfo != null)
    {
      String nameCode = stockInfo.stockCode + " - " + stockInfo.stockName;
      stockNameCode.setText(nameCode);
      String boardCode = stockInfo.boardCode;
      if (boardCode != null) {
        stockNameCode.setTextColor(ViewUtils.getBoardColor(mainActivity, Integer.parseInt(boardCode)));
      }
    }
    else
    {
      // With no stock to show, the screen is left at once.
      mainActivity.onBackPressed();
    }
    // 0 means no action came in the arguments, so the screen defaults to buy.
    if (action == 0) {
      action = 1;
    }
    int currentAction = action;
    if (currentAction == 2)
    {
      priceEdit.setText("");
      this.buyButton.setBackgroundColor(ViewUtils.getAttrColor(mainActivity, R.attr.unselected_tab_color));
      sellDivider.setVisibility(View.VISIBLE);
      sellButton.setBackgroundResource(R.drawable.gradient_sell_tab);
      sellDivider.setBackgroundColor(ViewUtils.getAttrColor(mainActivity, R.attr.down_text_color));
      buyDivider.setBackgroundColor(ViewUtils.getAttrColor(mainActivity, R.attr.down_text_color));
      this.buyButton.setTextColor(ViewUtils.getColor(mainActivity, R.color.white));
    }
    else if (currentAction == 1)
    {
      priceEdit.setText("");
      buyDivider.setVisibility(View.VISIBLE);
      sellButton.setBackgroundColor(ViewUtils.getAttrColor(mainActivity, R.attr.unselected_tab_color));
      sellDivider.setBackgroundColor(ViewUtils.getAttrColor(mainActivity, R.attr.up_text_color));
      buyDivider.setBackgroundColor(ViewUtils.getAttrColor(mainActivity, R.attr.up_text_color));
      this.buyButton.setBackgroundResource(R.drawable.gradient_buy_tab);
      sellButton.setTextColor(ViewUtils.getColor(mainActivity, R.color.white));
    }
    setupValidityDialog();
    modalitySpinner.setOnClickListener(this);
    validitySpinner.setOnClickListener(this);
    orderButton.setOnClickListener(this);
    this.buyButton.setOnClickListener(new BuyTabClickListener(this));
    sellButton.setOnClickListener(new SellTabClickListener(this));
    skipCheckBox.setOnCheckedChangeListener(new SkipConfirmationListener(this));
    // Typed prices are limited through DecimalDigitsInputFilter with digits set to 3.
    DecimalDigitsInputFilter priceFilter = new DecimalDigitsInputFilter();
    priceFilter.digits = 3;
    priceEdit.setFilters(new InputFilter[] { priceFilter });
    // The trading limit is loaded only when there is an account; accountInfo is refreshed first
    // because loadTradingLimit reads it.
    if (mainActivity.getAccountInfo() != null)
    {
      accountInfo = mainActivity.getAccountInfo();
      loadTradingLimit();
    }
    setupOrderEntryDialog();
    setupModalityDialog();
    progressLayout.setVisibility(View.VISIBLE);
    // Setting 1 subscribes in streaming mode and setting 2 in any other mode. onHiddenChanged and
    // onDestroyView send 0 to stop streaming subscriptions.
    if (preferenceStore.getMode().equals(getString(R.string.streaming))) {
      requestDepthSubscription(1);
      requestQuoteSubscription(1);
    } else {
      requestDepthSubscription(2);
      requestQuoteSubscription(2);
    }
    return view;
  }

  /**
   * Maps the board code to a market name by hundreds. 0 and 100-199 give main_market, 200s Second
   * Board, 300s Structured Warrants, 400s ace_market, 500s Bond and Loan, 600s Exchange Traded
   * Fund and 700s leap_market. Anything else gives an empty string. Example: 450 fails the check
   * at the fourth test and gets ace_market. The code must be numeric.
   */
  public final String getBoardName()
  {
    int nameRes;
    if ((Integer.parseInt(stockInfo.boardCode) >= 700) && (Integer.parseInt(stockInfo.boardCode) < 800))
    {
      nameRes = R.string.leap_market;
    }
    else
    {
      if ((Integer.parseInt(stockInfo.boardCode) >= 600) && (Integer.parseInt(stockInfo.boardCode) < 700)) {
        return "Exchange Traded Fund";
      }
      if ((Integer.parseInt(stockInfo.boardCode) >= 500) && (Integer.parseInt(stockInfo.boardCode) < 600)) {
        return "Bond and Loan";
      }
      if ((Integer.parseInt(stockInfo.boardCode) < 400) || (Integer.parseInt(stockInfo.boardCode) >= 500)) {
        return (Integer.parseInt(stockInfo.boardCode) >= 300) && (Integer.parseInt(stockInfo.boardCode) < 400) ? "Structured Warrants"
            : (Integer.parseInt(stockInfo.boardCode) >= 200) && (Integer.parseInt(stockInfo.boardCode) < 300) ? "Second Board"
            : ((Integer.parseInt(stockInfo.boardCode) >= 100) && (Integer.parseInt(stockInfo.boardCode) < 200)) || (Integer.parseInt(stockInfo.boardCode) == 0)
            ? getString(R.string.main_market) : "";
      }
      nameRes = R.string.ace_market;
    }
    return getString(nameRes);
  }

  /**
   * Builds a new Today/GTD dialog and a new date picker on every call, so the allowed date range
   * is worked out again from the current server time.
   */
  public final void setupValidityDialog()
  {
    ArrayList list = new ArrayList<>();
    list.add(new String[] { getString(R.string.today), "0", "1" });
    list.add(new String[] { getString(R.string.gtd), "0", "0" });
    validityDialog = new SelectionDialog(3, mainActivity, list, validityListener);
    validityDialog.title = getResources().getString(R.string.validity_label);
    // Only a weekday switches the order to GTD; a weekend shows a toast and leaves validityText
    // and orderEntryType as they were.
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
      @Override
      public void onDateSet(DatePickerDialog dialog, int year, int month, int day)
      {
        // calendar.set keeps the current time of day; only the weekday is read from it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        String dayText = String.valueOf(day);
        String monthText = String.valueOf(month + 1);
        // The day and month are zero-padded so that validityText reads dd/mm/yyyy, the form
        // getSelectedDate splits. Example: day 5 with 0-based month 2 gives 05/03.
        if (dayText.length() == 1) {
          dayText = "0" + dayText;
        }
        if (monthText.length() == 1) {
          monthText = "0" + monthText;
        }
        // weekends are not trading days
        if ((calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) && (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY))
        {
          String date = dayText + "/" + monthText + "/" + year;
          TextView view = TradeFragment.this.validityText;
          if (view != null) {
            view.setText(date);
          }
          TradeFragment.this.orderEntryType = 1003;
        }
        else
        {
          Toast.makeText(TradeFragment.this.mainActivity, TradeFragment.this.getString(R.string.non_trading_day), Toast.LENGTH_SHORT).show();
        }
      }
    };
    // The earliest date allowed is tomorrow.
    Calendar minDate = Calendar.getInstance();
    minDate.add(Calendar.DATE, 1);
    Calendar maxDate = Calendar.getInstance();
    try
    {
      // The latest date allowed is 29 days ahead, or 30 when the server time of day is after
      // 17:00. Both sides are parsed with HH:mm, so only hours and minutes are compared. If
      // parsing throws, no days are added.
      Date cutoff = new SimpleDateFormat("HH:mm").parse("17:00");
      MainActivity activity = mainActivity;
      SimpleDateFormat format = new SimpleDateFormat("HH:mm");
      maxDate.add(Calendar.DATE, format.parse(format.format(Long.valueOf(activity.serverTime))).after(cutoff) ? 30 : 29);
    }
    catch (ParseException e) {}
    // The picker opens on the latest allowed date.
    DatePickerDialog dialog = DatePickerDialog.newInstance(onDateSetListener, maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
    this.datePickerDialog = dialog;
    Calendar minCalendar = (Calendar) minDate.clone();
    // Both limits are trimmed to midnight so that whole days are compared.
    FormatUtils.trimToMidnight(minCalendar);
    dialog.setMinDate(minCalendar);
    DatePickerDialog picker = this.datePickerDialog;
    Calendar maxCalendar = (Calendar) maxDate.clone();
    FormatUtils.trimToMidnight(maxCalendar);
    picker.setMaxDate(maxCalendar);
  }

  /**
   * Limit is always offered and marked as chosen. Stop limit is added only outside IDSS and when
   * the account's stop limit flag is "1".
   */
  public final void setupModalityDialog()
  {
    modalityOptions = new ArrayList<>();
    modalityOptions.add(new String[] { "Limit", "0", "1" });
    if ((orderEntry != idssOrderEntry) && (mainActivity.getAccountInfo() != null) && (mainActivity.getAccountInfo().getStopLimitFlag() != null) && (mainActivity.getAccountInfo().getStopLimitFlag().equals("1"))) {
      modalityOptions.add(new String[] { getString(R.string.stop_limit), "0", "0" });
    }
    // modalityListener keeps a reference to modalityOptions and clears and refills it on each
    // choice.
    modalityDialog = new SelectionDialog(3, mainActivity, modalityOptions, modalityListener);
    modalityDialog.title = getResources().getString(R.string.modality);
  }

  /**
   * Resets the order entry text to Normal, shows the validity row, then builds the Normal/IDSS
   * dialog whose listener keeps orderEntry and the related rows in step.
   */
  public final void setupOrderEntryDialog()
  {
    orderEntryText.setText("Normal");
    validityLayout.setVisibility(View.VISIBLE);
    orderEntryOptions = new ArrayList<>();
    orderEntryOptions.add(new String[] { "Normal", "0", "1" });
    orderEntryOptions.add(new String[] { "IDSS", "0", "0" });
    orderEntryDialog = new SelectionDialog(3, mainActivity, orderEntryOptions, new SelectionDialog.Listener()
    {
      @Override
      public void onItemSelected(int position, String[] item)
      {
        if (item != null)
        {
          TradeFragment.this.orderEntryText.setText(item[0]);
          GradientDrawable background;
          MainActivity activity;
          int colorAttr;
          if (item[0].equals("Normal"))
          {
            // Normal restores the modality spinner colour and shows validity, but leaves the
            // modality and the stop price as they were.
            TradeFragment.this.orderEntry = 0;
            TradeFragment.this.validityLayout.setVisibility(View.VISIBLE);
            TradeFragment.this.orderEntryOptions.clear();
            TradeFragment.this.orderEntryOptions.add(new String[] { "Normal", "0", "1" });
            TradeFragment.this.orderEntryOptions.add(new String[] { "IDSS", "0", "0" });
            TradeFragment.this.orderEntryDialog.setItems(TradeFragment.this.orderEntryOptions);
            background = (GradientDrawable) TradeFragment.this.modalitySpinner.getBackground();
            activity = TradeFragment.this.mainActivity;
            colorAttr = R.attr.account_tab;
          }
          else
          {
            // IDSS forces a Today (1001), Limit order, hides the validity and stop price rows, and
            // greys the modality spinner, whose taps onClick then ignores.
            TradeFragment.this.orderEntry = TradeFragment.this.idssOrderEntry;
            TradeFragment.this.validityLayout.setVisibility(View.GONE);
            TradeFragment.this.orderEntryType = 1001;
            TradeFragment.this.orderEntryOptions.clear();
            TradeFragment.this.orderEntryOptions.add(new String[] { "Normal", "0", "0" });
            TradeFragment.this.orderEntryOptions.add(new String[] { "IDSS", "0", "1" });
            TradeFragment.this.orderEntryDialog.setItems(TradeFragment.this.orderEntryOptions);
            TradeFragment.this.modalityText.setText("Limit");
            TradeFragment.this.stopPriceEdit.setVisibility(View.GONE);
            TradeFragment.this.stopPriceLabel.setVisibility(View.GONE);
            background = (GradientDrawable) TradeFragment.this.modalitySpinner.getBackground();
            activity = TradeFragment.this.mainActivity;
            colorAttr = R.attr.unselected_indicator;
          }
          background.setColor(ViewUtils.getAttrColor(activity, colorAttr));
          background.setStroke(1, ViewUtils.getAttrColor(TradeFragment.this.mainActivity, R.attr.stroke_color));
        }
        TradeFragment.this.orderEntryDialog.dismiss();
      }

      @Override
      public void onFilter(String text) {}
    });
    orderEntryDialog.title = "Order Entry";
  }

  /**
   * Rebuilds priceLabels and priceAdvice from sellDepth and then buyDepth, chooses
   * selectedPriceIndex and pushes the labels into the wheel adapter. It does nothing until both
   * sides exist. Any exception is printed, and the wheel keeps its old state.
   */
  public final void updatePriceWheel()
  {
    try
    {
      boolean selected = priceSelected;
      int index = 0;
      // Unless the user has chosen a price, the selection starts again at the top.
      if (!selected) {
        selectedPriceIndex = 0;
      }
      ArrayList<Map<String, Integer>> buys = buyDepth;
      // The label lists are replaced, not cleared, so a reference taken before this call still
      // sees the old labels.
      if ((buys != null) && (sellDepth != null))
      {
        int total = buys.size() + sellDepth.size();
        this.priceLabels = new ArrayList<>();
        priceAdvice = new ArrayList<>();
        if (sellDepth.size() > 0)
        {
          // best sell prices are listed highest first, above the buy prices
          Collections.sort(sellDepth, Collections.reverseOrder(new SellDepthComparator(this)));
          // For a buy, a sell level equal to the stock's buyPrice becomes the selection. The first
          // match wins because priceSelected is then true.
          for (int j = 0; j < sellDepth.size(); j++)
          {
            int price = sellDepth.get(j).get("price").intValue();
            this.priceLabels.add(app.utils.FormatUtils.formatPrice(price));
            if ((action == 1) && (this.priceLabels.get(j).equals(stockInfo.buyPrice)) && (!priceSelected))
            {
              priceSelected = true;
              selectedPriceIndex = j;
            }
            priceAdvice.add(getString(R.string.best_sell));
          }
        }
        if (buyDepth.size() > 0)
        {
          // Buy labels follow the sell labels, so a label's position is sellDepth.size() plus
          // buyIndex. Example: 3 sell and 2 buy levels give indexes 0-2 for sells and 3-4 for
          // buys. For a sell, a buy level equal to sellPrice becomes the selection.
          int position = sellDepth.size();
          int buyIndex = 0;
          for (; position < total; position++)
          {
            int price = buyDepth.get(buyIndex).get("price").intValue();
            this.priceLabels.add(FormatUtils.formatPrice(price));
            if ((action == 2) && (this.priceLabels.get(position).equals(stockInfo.sellPrice)) && (!priceSelected))
            {
              priceSelected = true;
              selectedPriceIndex = position;
            }
            buyIndex++;
            priceAdvice.add(getString(R.string.best_buy));
          }
        }
        // With nothing chosen and one side empty, a remaining label equal to sellPrice or buyPrice
        // is used, and the last match wins. These matches leave priceSelected false, so later
        // updates can move the selection again.
        if (!priceSelected)
        {
          if (!priceAdvice.contains(getString(R.string.best_sell)))
          {
            for (int j = 0; j < this.priceLabels.size(); j++)
            {
              if (this.priceLabels.get(j).equals(stockInfo.sellPrice))
              {
                selectedPriceIndex = j;
                priceWheel.setCurrentItem(j);
              }
            }
          }
          if (!priceAdvice.contains(getString(R.string.best_buy)))
          {
            for (; index < this.priceLabels.size(); index++)
            {
              if (this.priceLabels.get(index).equals(stockInfo.buyPrice))
              {
                selectedPriceIndex = index;
                priceWheel.setCurrentItem(index);
              }
            }
          }
        }
        // The adapter is made once and then refilled in place. Its observers are invalidated so
        // the wheel draws the new labels and reference price.
        PriceWheelAdapter adapter = this.priceAdapter;
        if (adapter == null)
        {
          PriceWheelAdapter newAdapter = this.priceAdapter = new PriceWheelAdapter(mainActivity, this.priceLabels, getReferencePrice(previousClose));
          priceWheel.setViewAdapter(newAdapter);
        }
        else
        {
          adapter.referencePrice = getReferencePrice(previousClose);
          PriceWheelAdapter currentAdapter = this.priceAdapter;
          List<String> labels = this.priceLabels;
          List<String> items = currentAdapter.items;
          if (items == null) {
            currentAdapter.items = new ArrayList<>();
          } else {
            items.clear();
          }
          currentAdapter.items.addAll(labels);
          List<DataSetObserver> observers = currentAdapter.dataSetObservers;
          if (observers != null)
          {
            for (DataSetObserver observer : observers) {
              observer.onInvalidated();
            }
          }
        }
        // The index is clamped after the lists shrink: an index of 4 with only 3 labels becomes 2.
        // With no labels it becomes -1.
        if (selectedPriceIndex >= this.priceLabels.size()) {
          selectedPriceIndex = this.priceLabels.size() - 1;
        }
        AbstractWheel wheel = priceWheel;
        // Turning the wheel marks the price as chosen by the user and copies the label and its
        // advice into the form.
        OnWheelChangedListener changedListener = new OnWheelChangedListener()
        {
          @Override
          public void onChanged(AbstractWheel changedWheel, int oldValue, int newValue)
          {
            TradeFragment fragment = TradeFragment.this;
            fragment.priceSelected = true;
            fragment.selectedPriceIndex = newValue;
            fragment.pricePrefix.setText(fragment.priceAdvice.get(newValue));
            fragment.priceEdit.setText(fragment.priceLabels.get(newValue));
          }
        };
        // one listener at a time: the one added by the last update is replaced
        wheel.changingListeners.clear();
        wheel.changingListeners.add(changedListener);
        priceWheel.setCurrentItem(selectedPriceIndex);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Checks that the price is a whole multiple of the tick for its band: 0.005 below 1, 0.01 from 1
   * to below 10, 0.02 from 10 to below 100, and 0.1 from 100 up. On failure it shows nearby valid
   * prices through messageDialog, which onClick must have created first, and returns false.
   */
  public boolean isValidTickSize(String price)
  {
    String prefix = price;
    float value = 0.0F;
    try
    {
      // A price that cannot be parsed is treated as 0 for the scaled value.
      value = Float.parseFloat(price);
    }
    catch (Exception e) {}
    // Example: 1.235 becomes 1235.0. Formatting to one decimal absorbs float noise such as
    // 1234.9999.
    float scaled = value * 1000.0F;
    String scaledText = String.format("%.1f", Float.valueOf(scaled));
    int lastDigit;
    // prefix is the price without its last character, and lastDigit is that character, or 0 when
    // it is a point or the text is short. Example: 0.237 gives prefix 0.23 and lastDigit 7.
    if (price.length() > 2)
    {
      String last = price.substring(price.length() - 1);
      prefix = price.substring(0, price.length() - 1);
      if (!last.equals(".")) {
        lastDigit = Integer.parseInt(last);
      } else {
        lastDigit = 0;
      }
    }
    else
    {
      lastDigit = 0;
    }
    String message = "";
    // The price rounded to thousandths, used only to pick the band.
    double amount = Double.parseDouble(scaledText) / 1000.0;
    // tick size in thousandths, by price band
    int tick = 5;
    StringBuilder builder;
    String upperText;
    // Example below 1: 0.237 scales to 237, which is not a multiple of 5, so the message suggests
    // 0.235 and 0.240.
    if (amount < 1.0)
    {
      if ((lastDigit != 5) && (lastDigit > 5))
      {
        builder = new StringBuilder();
        builder.append("Price entered is not valid. The closest valid price are MYR ");
        builder.append(prefix);
        builder.append("5 and MYR ");
        upperText = String.format("%.3f", Double.valueOf(Double.parseDouble(prefix) + 0.01));
        message = builder.append(upperText).toString();
      }
      else if ((lastDigit != 0) && (lastDigit < 5))
      {
        // Example: 0.232 suggests 0.230 and 0.235.
        builder = new StringBuilder();
        builder.append("Price entered is not valid. The closest valid price are MYR ");
        builder.append(prefix);
        builder.append("0 and MYR ");
        builder.append(prefix);
        upperText = "5";
        message = builder.append(upperText).toString();
      }
    }
    else if (!(amount < 10.0))
    {
      if (amount < 100.0)
      {
        // Example: 12.31 scales to 12310, and 12310 % 20 is 10, so 12.30 and 12.32 are suggested.
        // A price with no decimal point gets no message text.
        tick = 20;
        String[] parts = price.split("\\.");
        if (parts.length > 1)
        {
          StringBuilder rangeBuilder;
          String rangeUpper;
          // With three or more decimals, the parity of the first two decimals picks between
          // suggesting the price itself and two cents up, or one cent either side.
          if (parts[1].length() > 2)
          {
            if (Integer.parseInt(parts[1].substring(0, 2)) % 2 == 0)
            {
              rangeBuilder = new StringBuilder("Price entered is not valid. The closest valid price are MYR ");
              rangeBuilder.append(String.format("%.2f", Double.valueOf(Double.parseDouble(price))));
              rangeBuilder.append(" and MYR ");
              rangeUpper = String.format("%.2f", Double.valueOf(Double.parseDouble(price) + 0.02));
            }
            else
            {
              rangeBuilder = new StringBuilder("Price entered is not valid. The closest valid price are MYR ");
              rangeBuilder.append(String.format("%.2f", Double.valueOf(Double.parseDouble(price) - 0.01)));
              rangeBuilder.append(" and MYR ");
              rangeUpper = String.format("%.2f", Double.valueOf(Double.parseDouble(price) + 0.01));
            }
          }
          else
          {
            rangeBuilder = new StringBuilder("Price entered is not valid. The closest valid price are MYR ");
            rangeBuilder.append(String.format("%.2f", Double.valueOf(Double.parseDouble(price) - 0.01)));
            rangeBuilder.append(" and MYR ");
            rangeUpper = String.format("%.2f", Double.valueOf(Double.parseDouble(price) + 0.01));
          }
          message = rangeBuilder.append(rangeUpper).toString();
        }
      }
      else
      {
        // Example: 123.46 scales to 123460, which fails % 100, so 123.50 and 123.60 are suggested.
        tick = 100;
        message = new StringBuilder("Price entered is not valid. The closest valid price are MYR ")
            .append(String.format("%.1f", Double.valueOf(Double.parseDouble(price)))).append("0 and MYR ")
            .append(String.format("%.1f", Double.valueOf(Double.parseDouble(price) + 0.1))).append("0")
            .toString();
      }
    }
    else
    {
      // Example from 1 to below 10: 1.235 scales to 1235, and 1235 % 10 is 5, so 1.230 and 1.240
      // are suggested.
      tick = 10;
      builder = new StringBuilder("Price entered is not valid. The closest valid price are MYR ");
      builder.append(String.format("%.3f", Double.valueOf(Double.parseDouble(prefix))));
      builder.append(" and MYR ");
      upperText = String.format("%.3f", Double.valueOf(Double.parseDouble(prefix) + 0.01));
      message = builder.append(upperText).toString();
    }
    // The scaled value is cut to an int before the remainder is taken, so 1.230 passes in the 1-10
    // band and 1.235 fails.
    if ((int) Double.parseDouble(scaledText) % tick == 0) {
      return true;
    }
    MessageDialog dialog = this.messageDialog;
    dialog.message = message;
    dialog.show();
    return false;
  }

  /**
   * Puts the stock index and the setting into a fixed JSON template and sends it over the socket.
   * Nothing is sent without stockInfo or its index. Callers pass 1 or 2 to subscribe, depending on
   * mode, and 0 to stop.
   */
  public final void requestDepthSubscription(int setting)
  {
    StockInfo info = stockInfo;
    if (info != null)
    {
      String stockIndex = info.stockIndex;
      if (stockIndex != null)
      {
        String request = "{\"data\":{\"66\":122,\"67\":[SETTING],\"1\":[STOCK_INDEX]},\"mt\":\"RP\"}"
            .replace("[STOCK_INDEX]", stockIndex).replace("[SETTING]", "" + setting);
        SocketManager.getInstance(mainActivity).sendMessage(request);
      }
    }
  }

  /**
   * Quote counterpart of requestDepthSubscription: the message comes from FormatUtils.buildRequest
   * with the same stock index and setting.
   */
  public final void requestQuoteSubscription(int setting)
  {
    StockInfo info = stockInfo;
    if (info != null)
    {
      String stockIndex = info.stockIndex;
      if (stockIndex != null)
      {
        String request = FormatUtils.buildRequest("7004", setting, stockIndex, "0", "0", "0");
        SocketManager.getInstance(mainActivity).sendMessage(request);
      }
    }
  }

  /**
   * Asks the API for the account's trading limit and shows it in tradingLimit. The reply is parsed
   * on a new thread, and the text is set back on the UI thread from dataStore.tradingLimit.
   * Nothing is sent without accountInfo.
   */
  public final void loadTradingLimit()
  {
    if (preferenceStore == null) {
      preferenceStore = PreferenceStore.getInstance(mainActivity);
    }
    if (accountInfo != null)
    {
      ApiClient apiClient = new ApiClient(mainActivity, 1);
      String clientCode = accountInfo.clientCode;
      String userId = preferenceStore.getUserId();
      String brokerId = accountInfo.brokerId;
      // Failures here only show a message; no button or progress state depends on this call.
      apiClient.callback = new ApiClient.Callback()
      {
        @Override
        public void onFailure(String message)
        {
          if (TradeFragment.this.isAdded()) {
            TradeFragment.this.showMessage(message);
          }
        }

        @Override
        public void onError(Throwable error)
        {
          if (TradeFragment.this.isAdded())
          {
            if (error instanceof SocketTimeoutException) {
              TradeFragment.this.showMessage(TradeFragment.this.getString(R.string.connection_timeout));
            } else {
              TradeFragment.this.mainActivity.showAlert(TradeFragment.this.getString(R.string.no_network));
            }
          }
        }

        @Override
        public void onSuccess(final String response)
        {
          // Empty replies and replies after detach are ignored, and a session-expired reply is
          // handed to MainActivity.
          if ((TradeFragment.this.isAdded()) && (!response.trim().equals("")))
          {
            if (response.contains("SESSEXPD"))
            {
              DataStore.getInstance(TradeFragment.this.mainActivity).setSessionExpiredMessage(response);
              TradeFragment.this.mainActivity.onSessionExpired();
            }
            else
            {
              // parseTradingLimit runs off the UI thread, and only the setText goes back through
              // runOnUiThread.
              new Thread(new Runnable()
              {
                @Override
                public void run()
                {
                  final DataStore dataStore = DataStore.getInstance(TradeFragment.this.mainActivity);
                  dataStore.parseTradingLimit(response);
                  Activity activity = TradeFragment.this.mainActivity;
                  if (activity != null)
                  {
                    activity.runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        TradeFragment.this.tradingLimit.setText(dataStore.tradingLimit);
                      }
                    });
                  }
                }
              }).start();
            }
          }
        }
      };
      apiClient.enqueue(apiClient.service.requestTradingLimit(clientCode, brokerId, userId));
    }
  }

  /**
   * The arguments carry action and stock_info_model, which onCreate and onCreateView read back.
   */
  public static TradeFragment newInstance(int action, StockInfo info)
  {
    TradeFragment fragment = new TradeFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("action", action);
    bundle.putSerializable("stock_info_model", info);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Opens a PinDialog with the keyboard shown. The entered pin goes straight to submitOrder as a
   * normal order with no next date. PinErrorListener also reopens this dialog.
   */
  public final void showPinDialog()
  {
    pinDialog = new PinDialog(mainActivity, new PinDialog.Listener()
    {
      @Override
      public void onPinEntered(String pin)
      {
        TradeFragment.this.submitOrder(pin, null);
      }
    });
    // Asks for the soft keyboard to be visible when the pin window opens.
    pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    pinDialog.show();
  }

  /**
   * While the fragment is shown and attached, shows progress and subscribes again with the given
   * setting on the UI thread. The next quote row hides the progress view.
   */
  @Override
  public void refresh(final int setting)
  {
    if ((!isHidden()) && (!isDetached()))
    {
      Activity activity = this.mainActivity;
      if (activity != null)
      {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            RelativeLayout progress = TradeFragment.this.progressLayout;
            if (progress != null) {
              progress.setVisibility(View.VISIBLE);
            }
            TradeFragment.this.requestDepthSubscription(setting);
            TradeFragment.this.requestQuoteSubscription(setting);
          }
        });
      }
    }
  }

  /**
   * Returns the form to an empty quantity and Today, rebuilds the wheel, reloads the trading limit
   * and makes a new validity dialog. It then puts the selected wheel price back into the price
   * field. showResultDialog calls it before leaving the screen.
   */
  public void refresh()
  {
    if (isAdded())
    {
      EditText qty = qtyEdit;
      if (qty != null) {
        qty.setText("");
      }
      TextView validity = validityText;
      if (validity != null) {
        validity.setText(getString(R.string.today));
      }
      orderEntryType = 1001;
      // The wheel is rebuilt before the date range and the price are set, so the price copied
      // below comes from the current labels.
      updatePriceWheel();
      loadTradingLimit();
      setupValidityDialog();
      List<String> labels = this.priceLabels;
      if ((labels != null) && (labels.size() > 0))
      {
        AbstractWheel wheel = priceWheel;
        if (wheel != null) {
          wheel.setCurrentItem(selectedPriceIndex);
        }
        EditText price = priceEdit;
        if (price != null) {
          price.setText(this.priceLabels.get(selectedPriceIndex));
        }
        TextView prefix = pricePrefix;
        if (prefix != null) {
          prefix.setText(priceAdvice.get(selectedPriceIndex));
        }
      }
    }
  }

  /**
   * Turns the dd/mm/yyyy text in validityText into yyyymmdd, padding single digits. Example:
   * 5/3/yyyy gives yyyy0305. It needs a picked date: the Today text has no slashes, and reading
   * parts[1] would throw.
   */
  public final String getSelectedDate()
  {
    String[] parts = validityText.getText().toString().split("/");
    String day = parts[0];
    String month = parts[1];
    return parts[2] + (month.length() == 1 ? "0" + month : month) + (day.length() == 1 ? "0" + day : day);
  }

  /**
   * Example: a referencePrice of 0 with a fallback of 1450 gives 1450, while a referencePrice of
   * 1460 gives 1460.
   */
  public final int getReferencePrice(int fallback)
  {
    int reference = referencePrice;
    return reference > 0 ? reference : fallback;
  }

  /**
   * The action is read here, before onCreateView styles the tabs from it.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    if (getArguments() != null) {
      action = getArguments().getInt("action");
    }
  }

  /**
   * Stops streaming subscriptions, dismisses any open dialog, and drops the depth lists, labels
   * and adapter.
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Only streaming mode sends an unsubscribe (setting 0).
    if (preferenceStore.getMode().equals(getString(R.string.streaming)))
    {
      requestDepthSubscription(0);
      requestQuoteSubscription(0);
    }
    Dialog dialog = validityDialog;
    if ((dialog != null) && (dialog.isShowing())) {
      validityDialog.dismiss();
    }
    Dialog message = this.messageDialog;
    if ((message != null) && (message.isShowing())) {
      this.messageDialog.dismiss();
    }
    Dialog pin = this.pinDialog;
    if ((pin != null) && (pin.isShowing())) {
      this.pinDialog.dismiss();
    }
    Dialog notice = this.noticeDialog;
    if ((notice != null) && (notice.isShowing())) {
      this.noticeDialog.dismiss();
    }
    // With both sides null, depth updates are skipped until a full snapshot rebuilds them, and a
    // new view gets a new adapter.
    buyDepth = null;
    sellDepth = null;
    priceAdapter = null;
    priceLabels = null;
  }

  /**
   * Hiding dismisses the validity and pin dialogs and, in streaming mode only, unsubscribes with
   * 0. Showing subscribes again with 1 in streaming mode or 2 otherwise.
   */
  @Override
  public void onHiddenChanged(boolean hidden)
  {
    super.onHiddenChanged(hidden);
    int setting;
    if (hidden)
    {
      Dialog dialog = validityDialog;
      if ((dialog != null) && (dialog.isShowing())) {
        validityDialog.dismiss();
      }
      Dialog pin = this.pinDialog;
      if ((pin != null) && (pin.isShowing())) {
        this.pinDialog.dismiss();
      }
      // In other modes nothing is sent while hidden.
      if (!preferenceStore.getMode().equals(getString(R.string.streaming))) {
        return;
      }
      setting = 0;
    }
    else if (preferenceStore.getMode().equals(getString(R.string.streaming)))
    {
      setting = 1;
    }
    else
    {
      setting = 2;
    }
    requestDepthSubscription(setting);
    requestQuoteSubscription(setting);
  }

  /**
   * Returns the index of the first level on the named side with this price. It returns -1 when the
   * price is absent, the list is null, or side is neither buy nor sell.
   */
  public final int findDepthIndex(String side, int price)
  {
    boolean isBuy = side.equals("buy");
    int i = 0;
    if (isBuy)
    {
      if (buyDepth != null)
      {
        for (; i < buyDepth.size(); i++)
        {
          if (buyDepth.get(i).get("price").intValue() == price) {
            return i;
          }
        }
      }
    }
    else if ((side.equals("sell")) && (sellDepth != null))
    {
      for (; i < sellDepth.size(); i++)
      {
        if (sellDepth.get(i).get("price").intValue() == price) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Stores the row whose currency submitOrder and OrderCallback read. While attached, it puts that
   * currency into the price label. For a sell it also shows the order entry row, and shows the
   * validity row only for Normal.
   */
  public void setDetailRow(DetailRow row)
  {
    this.detailRow = row;
    if ((isAdded()) && (this.detailRow != null))
    {
      if (action == 2)
      {
        RelativeLayout entryLayout = this.orderEntryLayout;
        // 0 is View.VISIBLE and 8 is View.GONE.
        int visibility = 0;
        entryLayout.setVisibility(View.VISIBLE);
        RelativeLayout validity;
        if (orderEntry == 0)
        {
          validity = this.validityLayout;
        }
        else
        {
          validity = this.validityLayout;
          visibility = 8;
        }
        validity.setVisibility(visibility);
      }
      // Example: a currency value of MYR gives the label "Price (MYR)".
      priceCurrency.setText(new StringBuilder("Price (").append(this.detailRow.get("180")).append(")").toString());
    }
  }
}
