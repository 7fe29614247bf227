/*
 * Fetches the user's orders from the server whenever the screen starts and lists them in the
 * reverse of the server's order. Each row shows the goods, price, amount paid, any coupon and the
 * state. Unpaid orders get a pay button that opens OrderDetailActivity for a result.
 * onActivityResult reads an AsyncTaskMessage from the returned intent. It shows that message's
 * text when what is 1, and otherwise shows a non-cancellable dialog that closes this screen.
 * MyAdapter reads mOrderInfos directly, so the list changes only when a new adapter is set after a
 * load.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synoza.video.R;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.OrderInfo;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.utils.ConstantUtil;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyOrderActivity extends BaseFunctionActivity {

    private ListView lv_my_order;
    private TextView tv_reminder;
    /**
     * Replaced, never changed in place, on each successful load; the adapter reads it on every
     * call.
     */
    List<OrderInfo.DataEntity> mOrderInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        initTitleBar(true, ConstantUtil.MY_ORDER_TITLE, null);
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading here rather than in onCreate reloads the orders each time the screen becomes
        // visible again, for example after the payment screen closes.
        initData();
    }

    private void initUI() {
        lv_my_order = (ListView) findViewById(R.id.lv_my_order);
        tv_reminder = (TextView) findViewById(R.id.tv_reminder);
    }

    private void initData() {
        new GetOrderInfoTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the started screen returns no intent or no message, nothing is shown; requestCode
        // and resultCode are not checked.
        if (data != null) {
            final AsyncTaskMessage message = (AsyncTaskMessage) data.getSerializableExtra("message");
            if(message != null) {
                // Any value of what other than 1 is treated as still processing; that dialog
                // cannot be cancelled, and its OK button closes this screen.
                if (message.what == 1) {//支付成功
                    UIUtil.showAlertDialog(mContext, message.desc);
                } else {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.dialog_tips)
                            .setMessage("订单正在处理中，请过会儿再来.")
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    private class GetOrderInfoTask extends AsyncTask<Void, Void, OrderInfo> {
        /**
         * Each task has its own dialog; it is null when passed to showProgressDialog and is
         * replaced by the returned dialog.
         */
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = UIUtil.showProgressDialog(mContext, dialog, "正在加载订单数据...");
        }

        @Override
        protected OrderInfo doInBackground(Void... voids) {
            OrderInfo info = null;
            // Posts the parameters from NetUtil.getPostParams, called with null as its second
            // argument. A null response leaves info null, which onPostExecute reports as a network
            // error.
            Map<String, String> params = NetUtil.getPostParams(mContext, null);
            byte[] resultBytes = NetUtil.post(ConstantNetUtil.ORDER_LIST, params);
            if (resultBytes != null) {
                Gson gson = new Gson();
                // The bytes are turned into text with the platform default charset before Gson
                // maps the JSON onto OrderInfo.
                info = gson.fromJson(new String(resultBytes), OrderInfo.class);
            }
            return info;
        }

        @Override
        protected void onPostExecute(OrderInfo info) {
            dialog.dismiss();
            // A reply without data is reported as a network error even if result says failed; only
            // when data is present is result compared with "failed" and msg shown.
            if (info != null && info.data != null) {
                if (info.result.equals("failed")) {
                    ToastUtil.showToast(info.msg);
                } else {
                    // A fresh list on each load, made only now: until then the shown adapter
                    // keeps the orders it has.
                    mOrderInfos = new ArrayList<>(info.data);
                    // Reverses the server's order: orders arriving as A, B, C are shown as C, B,
                    // A.
                    Collections.reverse(mOrderInfos);
                    // The reminder text shows only for an empty list; a new adapter is still set,
                    // so rows from an earlier load disappear.
                    tv_reminder.setVisibility(mOrderInfos.size() == 0 ? View.VISIBLE : View.GONE);
                    MyAdapter adapter = new MyAdapter();
                    lv_my_order.setAdapter(adapter);
                }
            } else {
                ToastUtil.showToast(getResources().getString(R.string.error_net));
            }
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrderInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mOrderInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OrderInfo.DataEntity orderInfo = mOrderInfos.get(position);

            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(mContext, R.layout.item_recycler_myorder, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.tv_order_num.setText(orderInfo.orderid);

            //商品
            String title = orderInfo.goodstype + " - " + orderInfo.goodstitle;
            holder.tv_goods_title.setText(title);
            String goodsDesc = getString(R.string.text_desc_buy);
            // The text_desc_buy format receives lessoncount, price and yprice in that order; the
            // price field below shows yprice alone.
            goodsDesc = String.format(goodsDesc, orderInfo.lessoncount, orderInfo.price, orderInfo.yprice);
            holder.tv_goods_desc.setText(goodsDesc);
            holder.tv_goods_price.setText("￥" + orderInfo.yprice);

            //实付
            holder.tv_real_pay.setText("￥" + orderInfo.realpay);

            //优惠券
            if(orderInfo.usecoupon == true){
                // Both coupon views are made visible or gone on every bind, so a recycled row
                // never keeps another order's coupon display.
                holder.rl_coupon_container.setVisibility(View.VISIBLE);
                holder.line_coupon.setVisibility(View.VISIBLE);
                holder.tv_coupon_id.setText(orderInfo.couponcode);
                holder.tv_coupon_cash.setText("￥-" + orderInfo.couponcash);
            }else{
                holder.rl_coupon_container.setVisibility(View.GONE);
                holder.line_coupon.setVisibility(View.GONE);
            }


            // orderstate 0 means unpaid; any other value shows the completed text and hides the
            // pay area, so a recycled row never keeps a stale pay button visible.
            if (orderInfo.orderstate == 0) {//未支付
                holder.tv_order_state.setText("未付款");
                holder.rl_pay_container.setVisibility(View.VISIBLE);

                holder.btn_pay.setOnClickListener(new View.OnClickListener() {
                    // Holds the order bound to this row; a new listener is set on every unpaid
                    // bind, so the button always refers to the row's current order.
                    OrderInfo.DataEntity tempInfo = orderInfo;
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, OrderDetailActivity.class);

                        // Rebuilds a SingleContentBean from the order's fields, with yprice turned
                        // into a string, to pass as goods_info.
                        SingleContentBean info = new SingleContentBean(tempInfo.bid,tempInfo.goodstitle,tempInfo.studytype,tempInfo.ccfree,
                                tempInfo.yprice+"",tempInfo.price,tempInfo.desc,tempInfo.orderstate,tempInfo.lessoncount);

                        intent.putExtra("goods_info", info);
                        intent.putExtra("orderid", tempInfo.orderid);

                        //优惠券
                        if(tempInfo.usecoupon == true){
                            // Coupon extras, including realprice taken from realpay, are added
                            // only for orders that used a coupon; otherwise only goods_info and
                            // orderid are sent.
                            intent.putExtra("usecoupon", true);
                            intent.putExtra("couponcode", tempInfo.couponcode);
                            intent.putExtra("couponcash", tempInfo.couponcash);
                            intent.putExtra("realprice", tempInfo.realpay);
                        }
                        // The result comes back through onActivityResult, which does not check
                        // request code 101 and reacts only to the returned message.
                        startActivityForResult(intent, 101);
                    }
                });

            } else {//已支付
                holder.tv_order_state.setText("已完成交易");
                holder.rl_pay_container.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Looks up every row view once in its constructor and is stored as the row's tag, so recycled
     * rows reuse the lookups.
     */
    static class ViewHolder {
        public TextView tv_order_num;
        public TextView tv_goods_title;
        public TextView tv_order_state;
        public TextView tv_goods_desc;
        public TextView tv_goods_price;

        //优惠券
        public RelativeLayout rl_coupon_container;
        public View line_coupon;
        public TextView tv_coupon_id;
        public TextView tv_coupon_cash;


        public TextView tv_real_pay;
        public RelativeLayout rl_pay_container;
        public Button btn_pay;

        public ViewHolder(View view) {
            this.tv_order_num = (TextView) view.findViewById(R.id.tv_order_num);
            this.tv_goods_title = (TextView) view.findViewById(R.id.tv_goods_title);
            this.tv_order_state = (TextView) view.findViewById(R.id.tv_order_state);
            this.tv_goods_desc = (TextView) view.findViewById(R.id.tv_goods_desc);
            this.tv_goods_price = (TextView) view.findViewById(R.id.tv_goods_price);
            //优惠券
            this.rl_coupon_container =  (RelativeLayout) view.findViewById(R.id.rl_coupon_container);
            this.line_coupon = view.findViewById(R.id.line_coupon);
            this.tv_coupon_id =  (TextView) view.findViewById(R.id.tv_coupon_id);
            this.tv_coupon_cash =  (TextView) view.findViewById(R.id.tv_coupon_cash);

            //实付
            this.tv_real_pay = (TextView) view.findViewById(R.id.tv_real_pay);
            this.rl_pay_container = (RelativeLayout) view.findViewById(R.id.rl_pay_container);
            this.btn_pay = (Button) view.findViewById(R.id.btn_pay);
        }
    }
}
