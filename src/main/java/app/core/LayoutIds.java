/*
 * Maps layout names that callers use to ids in the generated R.layout class. Most fields turn the
 * snake_case resource name into camelCase; for example, activityLogin is R.layout.activity_login
 * and itemVipPlan is R.layout.item_vip_plan.
 */
package app.core;

import com.garrolix.vcompress.kit.R;

/**
 * Aliases of the generated R.layout ids, under the names callers use.
 */
public final class LayoutIds {
	public static final int activityAccountCenter = R.layout.activity_account_center;
	public static final int activityAccountProfile = R.layout.activity_account_profile;
	public static final int activityAppRecommend = R.layout.activity_app_recommend;
	public static final int activityLogin = R.layout.activity_login;
	public static final int activityMyOrder = R.layout.activity_my_order;
	public static final int activityPayVip = R.layout.activity_pay_vip;
	public static final int activityScoreList = R.layout.activity_score_list;
	public static final int activityScoreMall = R.layout.activity_score_mall;
	/**
	 * activity_donate, activity_score_mall_cart, item_donate_option and payments_layout keep their
	 * resource names unchanged, unlike the camelCase fields around them.
	 */
	public static final int activity_donate = R.layout.activity_donate;
	public static final int activity_score_mall_cart = R.layout.activity_score_mall_cart;
	public static final int itemAccountMenu = R.layout.item_account_menu;
	public static final int itemAd = R.layout.item_ad;
	public static final int itemAppRecommend = R.layout.item_app_recommend;
	public static final int itemFlowAd = R.layout.item_flow_ad;
	public static final int itemGoods = R.layout.item_goods;
	public static final int itemLoadMore = R.layout.item_load_more;
	public static final int itemOrder = R.layout.item_order;
	public static final int itemScoreRecord = R.layout.item_score_record;
	public static final int itemVipPlan = R.layout.item_vip_plan;
	public static final int item_donate_option = R.layout.item_donate_option;
	public static final int payments_layout = R.layout.payments_layout;
	public static final int progressDialog = R.layout.progress_dialog;
	public static final int userAgreementDialog = R.layout.user_agreement_dialog;
}
