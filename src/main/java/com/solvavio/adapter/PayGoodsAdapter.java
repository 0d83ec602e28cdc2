/*
 * Lists purchasable goods with name, price and description. Clicks and long clicks on either a row
 * or its buy button are sent to one GoodsClickListener, with a flag that tells the two kinds
 * apart. Every row's buy button gets the dark style except the last row, which gets the light one.
 */
package com.solvavio.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.R;
import com.solvavio.bean.PayGoodsBean;

import java.util.List;

/**
 * 支付商品Adapter
 */

public class PayGoodsAdapter extends RecyclerView.Adapter<PayGoodsAdapter.ViewHolder> implements View.OnClickListener {
    List<PayGoodsBean> goods;
    private GoodsClickListener listener;

    public <T> PayGoodsAdapter(List<PayGoodsBean> goods) {
        this.goods = goods;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        RelativeLayout itemLayout;
        Button buyButton;
        public TextView nameText;
        public TextView priceText;
        public TextView describeText;

        @SuppressLint("ResourceAsColor")
        public ViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.layout_goods_item);
            nameText = view.findViewById(R.id.tv_goods_name);
            priceText = view.findViewById(R.id.tv_goods_price);
            describeText = view.findViewById(R.id.tv_goods_describe);
            buyButton = view.findViewById(R.id.btn_buy);
            // The row and the buy button share the holder as their listener. The view argument
            // passed to the listener tells the caller which one was hit. A listener must be set
            // before the first tap.
            itemLayout.setOnClickListener(this);
            itemLayout.setOnLongClickListener(this);
            buyButton.setOnClickListener(this);
            buyButton.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onGoodsClick(view, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no ordinary click follows it.
            listener.onGoodsClick(view, getAdapterPosition(), true);
            return true;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PayGoodsBean item = goods.get(position);
        holder.nameText.setText(item.getName());
        // The price is framed by a currency sign in front and a unit after it. For example, a
        // price of 30 shows as "¥30元".
        holder.priceText.setText("¥" + item.getPrice()+ "元");
        holder.describeText.setText(item.getDescribe());
        // With 3 goods, positions 0 and 1 are dark and position 2 is light. With a single item the
        // test 0 < 0 fails, so that item is light. Both branches set the background and the text
        // color, so a recycled row never keeps the other style.
        if (position < goods.size() - 1) {
            holder.buyButton.setBackgroundResource(R.drawable.bg_buy_button_dark);
            holder.buyButton.setTextColor(Color.parseColor("#f5cab7"));
        } else {
            holder.buyButton.setBackgroundResource(R.drawable.bg_buy_button_light);
            holder.buyButton.setTextColor(Color.parseColor("#9A4029"));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pay_goods, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onClick(View view) { }

    public void setListener(GoodsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return goods.size();
    }

    /**
     * 内部接口
     * 点击监听
     */
    public interface GoodsClickListener {
        /**
         * 点击商品后的实现
         * @param view view
         * @param position 索引
         */
        void onGoodsClick(View view, int position, boolean isLongClick);
    }
}
