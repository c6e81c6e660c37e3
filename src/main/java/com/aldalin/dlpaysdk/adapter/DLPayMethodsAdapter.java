/*
 * Turns a list of payment type strings into list rows. Each row is inflated from a layout that
 * ResourceUtil looks up by name. getView compares the row's string with three DLCallBack constants
 * and the literal "citicwx" to choose a Chinese label and a drawable icon. Rows are reused through
 * a ViewHolder stored as the inflated view's tag.
 */
package com.aldalin.dlpaysdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldalin.dlpaysdk.callback.DLCallBack;
import com.aldalin.dlpaysdk.util.ResourceUtil;

import java.util.List;

public class DLPayMethodsAdapter extends BaseAdapter {

	private Context context;
	private List<String> typeList;

	public DLPayMethodsAdapter(Context context, List<String> list) {
		this.context = context;
		// The caller's list is kept by reference, so getCount and getItem reflect any later change
		// to it.
		this.typeList = list;
	}

	@Override
	public int getCount() {
		return typeList.size();
	}

	@Override
	public Object getItem(int position) {
		return typeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated and its two child views are looked up only when there is no
		// recycled view to reuse. A recycled view already carries its holder in the tag.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "dapaysdk_paymethods_item"),
					null);
			vh.pay_txt = convertView.findViewById(ResourceUtil
					.getId(context, "pay_txt"));
			vh.pay_iv = convertView.findViewById(ResourceUtil
					.getId(context, "pay_iv"));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// A string that matches none of the four cases sets nothing. The row then keeps the text
		// and icon its recycled view last showed.
		if (TextUtils.equals(DLCallBack.PAY_WITH_ZHIFUBAO, typeList.get(position))) {
			vh.pay_txt.setText("支付宝支付");
			vh.pay_iv.setBackgroundResource(ResourceUtil.getDrawableId(context, "zhi"));
		} else if (TextUtils.equals(DLCallBack.PAY_WITH_BAIFUBAO, typeList
				.get(position))) {
			vh.pay_txt.setText("百度钱包");
			vh.pay_iv.setBackgroundResource(ResourceUtil.getDrawableId(context, "baidu"));
		} else if (TextUtils.equals("citicwx", typeList
				.get(position))) {
			vh.pay_txt.setText("微信支付");
			vh.pay_iv.setBackgroundResource(ResourceUtil.getDrawableId(context, "weixin"));
		} else if (TextUtils.equals(DLCallBack.PAY_WITH_CHONGZHIKA, typeList
				.get(position))) {
			vh.pay_txt.setText("充值卡支付");
			vh.pay_iv.setBackgroundResource(ResourceUtil.getDrawableId(context, "card"));
		}

		return convertView;
	}

	/**
	 * The holder is a field shared by every getView call, and each call reassigns it before using
	 * it.
	 */
	private ViewHolder vh;

	class ViewHolder {
		private TextView pay_txt;
		private ImageView pay_iv;
	}
}
