/*
 * Maps constant names to Android string resource ids for calls such as getString. Two kinds sit
 * side by side: letter-grouped fields holding literal ids, and fields aliasing the R.string entry
 * of the same name. App.initApiUrl reads strResLowerX through getString and decrypts it with
 * CryptoUtils to get the default API address. A static final int set from a literal is a Java
 * constant variable that compilers copy into each class using it, so every user must be recompiled
 * to see a changed value.
 */
package app.core;

import com.garrolix.vcompress.kit.R;

/**
 * Final, with only static final fields, so code reads them as StringIds.name and no subclass can
 * add to them.
 */
public final class StringIds {
	// A
	public static final int strResLowerA = 2131755067;

	/**
	 * Each letter group follows one layout: a lower-case field, lower-case 0 to 2, an upper-case
	 * field and upper-case 0 and 1. Groups A to F also have an upper-case 2, giving them eight
	 * fields while G to Z have seven.
	 */
	public static final int strResLowerA0 = 2131756111;

	public static final int strResLowerA1 = 2131756184;

	public static final int strResLowerA2 = 2131756257;

	public static final int strResA = 2131756081;

	public static final int strResA0 = 2131756145;

	public static final int strResA1 = 2131756219;

	public static final int strResA2 = 2131756581;

	// B
	public static final int strResLowerB = 2131755068;

	public static final int strResLowerB0 = 2131756112;

	public static final int strResLowerB1 = 2131756185;

	public static final int strResLowerB2 = 2131756258;

	public static final int strResB = 2131756083;

	public static final int strResB0 = 2131756146;

	public static final int strResB1 = 2131756222;

	public static final int strResB2 = 2131756591;

	// C
	public static final int strResLowerC = 2131755285;

	public static final int strResLowerC0 = 2131756113;

	public static final int strResLowerC1 = 2131756186;

	public static final int strResLowerC2 = 2131756259;

	public static final int strResC = 2131756084;

	public static final int strResC0 = 2131756147;

	public static final int strResC1 = 2131756223;

	public static final int strResC2 = 2131756592;

	// D
	public static final int strResLowerD = 2131755313;

	public static final int strResLowerD0 = 2131756114;

	public static final int strResLowerD1 = 2131756187;

	public static final int strResLowerD2 = 2131756260;

	public static final int strResD = 2131756087;

	public static final int strResD0 = 2131756148;

	public static final int strResD1 = 2131756224;

	public static final int strResD2 = 2131756658;

	// E
	public static final int strResLowerE = 2131755314;

	public static final int strResLowerE0 = 2131756116;

	public static final int strResLowerE1 = 2131756188;

	public static final int strResLowerE2 = 2131756261;

	public static final int strResE = 2131756088;

	public static final int strResE0 = 2131756149;

	public static final int strResE1 = 2131756225;

	public static final int strResE2 = 2131756718;

	// F
	public static final int strResLowerF = 2131755343;

	public static final int strResLowerF0 = 2131756117;

	public static final int strResLowerF1 = 2131756189;

	public static final int strResLowerF2 = 2131756264;

	public static final int strResF = 2131756089;

	public static final int strResF0 = 2131756151;

	public static final int strResF1 = 2131756226;

	public static final int strResF2 = 2131756719;

	// G
	public static final int strResLowerG = 2131755380;

	public static final int strResLowerG0 = 2131756118;

	public static final int strResLowerG1 = 2131756190;

	public static final int strResLowerG2 = 2131756267;

	public static final int strResG = 2131756090;

	public static final int strResG0 = 2131756152;

	public static final int strResG1 = 2131756228;

	// H
	public static final int strResLowerH = 2131755401;

	public static final int strResLowerH0 = 2131756119;

	public static final int strResLowerH1 = 2131756192;

	public static final int strResLowerH2 = 2131756268;

	public static final int strResH = 2131756091;

	public static final int strResH0 = 2131756153;

	public static final int strResH1 = 2131756229;

	// I
	public static final int strResLowerI = 2131755404;

	public static final int strResLowerI0 = 2131756120;

	public static final int strResLowerI1 = 2131756193;

	public static final int strResLowerI2 = 2131756270;

	public static final int strResI = 2131756092;

	public static final int strResI0 = 2131756154;

	public static final int strResI1 = 2131756231;

	// J
	public static final int strResLowerJ = 2131755498;

	public static final int strResLowerJ0 = 2131756122;

	public static final int strResLowerJ1 = 2131756194;

	public static final int strResLowerJ2 = 2131756271;

	public static final int strResJ = 2131756093;

	public static final int strResJ0 = 2131756155;

	public static final int strResJ1 = 2131756232;

	// K
	public static final int strResLowerK = 2131755500;

	public static final int strResLowerK0 = 2131756123;

	public static final int strResLowerK1 = 2131756195;

	public static final int strResLowerK2 = 2131756272;

	public static final int strResK = 2131756095;

	public static final int strResK0 = 2131756158;

	public static final int strResK1 = 2131756234;

	// L
	public static final int strResLowerL = 2131755505;

	public static final int strResLowerL0 = 2131756124;

	public static final int strResLowerL1 = 2131756196;

	public static final int strResLowerL2 = 2131756275;

	public static final int strResL = 2131756096;

	public static final int strResL0 = 2131756159;

	public static final int strResL1 = 2131756238;

	// M
	public static final int strResLowerM = 2131755633;

	public static final int strResLowerM0 = 2131756126;

	public static final int strResLowerM1 = 2131756197;

	public static final int strResLowerM2 = 2131756277;

	public static final int strResM = 2131756097;

	public static final int strResM0 = 2131756160;

	public static final int strResM1 = 2131756239;

	// N
	public static final int strResLowerN = 2131755792;

	public static final int strResLowerN0 = 2131756127;

	public static final int strResLowerN1 = 2131756198;

	public static final int strResLowerN2 = 2131756279;

	public static final int strResN = 2131756098;

	public static final int strResN0 = 2131756161;

	public static final int strResN1 = 2131756242;

	// O
	public static final int strResLowerO = 2131755912;

	public static final int strResLowerO0 = 2131756129;

	public static final int strResLowerO1 = 2131756199;

	public static final int strResLowerO2 = 2131756280;

	public static final int strResO = 2131756099;

	public static final int strResO0 = 2131756162;

	public static final int strResO1 = 2131756243;

	// P
	public static final int strResLowerP = 2131756000;

	public static final int strResLowerP0 = 2131756132;

	public static final int strResLowerP1 = 2131756200;

	public static final int strResLowerP2 = 2131756281;

	public static final int strResP = 2131756100;

	public static final int strResP0 = 2131756163;

	public static final int strResP1 = 2131756244;

	// Q
	public static final int strResLowerQ = 2131756014;

	public static final int strResLowerQ0 = 2131756133;

	public static final int strResLowerQ1 = 2131756201;

	public static final int strResLowerQ2 = 2131756282;

	public static final int strResQ = 2131756101;

	public static final int strResQ0 = 2131756166;

	public static final int strResQ1 = 2131756246;

	// R
	public static final int strResLowerR = 2131756023;

	public static final int strResLowerR0 = 2131756134;

	public static final int strResLowerR1 = 2131756203;

	public static final int strResLowerR2 = 2131756283;

	public static final int strResR = 2131756102;

	public static final int strResR0 = 2131756167;

	public static final int strResR1 = 2131756247;

	// S
	public static final int strResLowerS = 2131756031;

	public static final int strResLowerS0 = 2131756135;

	public static final int strResLowerS1 = 2131756204;

	public static final int strResLowerS2 = 2131756285;

	public static final int strResS = 2131756103;

	public static final int strResS0 = 2131756168;

	public static final int strResS1 = 2131756248;

	// T
	public static final int strResLowerT = 2131756034;

	public static final int strResLowerT0 = 2131756136;

	public static final int strResLowerT1 = 2131756208;

	public static final int strResLowerT2 = 2131756287;

	public static final int strResT = 2131756104;

	public static final int strResT0 = 2131756170;

	public static final int strResT1 = 2131756249;

	// U
	public static final int strResLowerU = 2131756048;

	public static final int strResLowerU0 = 2131756137;

	public static final int strResLowerU1 = 2131756209;

	public static final int strResLowerU2 = 2131756289;

	public static final int strResU = 2131756105;

	public static final int strResU0 = 2131756173;

	public static final int strResU1 = 2131756250;

	// V
	public static final int strResLowerV = 2131756051;

	public static final int strResLowerV0 = 2131756138;

	public static final int strResLowerV1 = 2131756211;

	public static final int strResLowerV2 = 2131756291;

	public static final int strResV = 2131756106;

	public static final int strResV0 = 2131756176;

	public static final int strResV1 = 2131756251;

	// W
	public static final int strResLowerW = 2131756075;

	public static final int strResLowerW0 = 2131756139;

	public static final int strResLowerW1 = 2131756212;

	public static final int strResLowerW2 = 2131756293;

	public static final int strResW = 2131756107;

	public static final int strResW0 = 2131756177;

	public static final int strResW1 = 2131756252;

	// X
	public static final int strResLowerX = 2131756076;

	/**
	 * strResLowerX, just above, is the id App.initApiUrl decrypts into the default API address, so
	 * changing its value changes the address the app falls back to.
	 */
	public static final int strResLowerX0 = 2131756141;

	public static final int strResLowerX1 = 2131756213;

	public static final int strResLowerX2 = 2131756409;

	public static final int strResX = 2131756108;

	public static final int strResX0 = 2131756178;

	public static final int strResX1 = 2131756253;

	// Y
	public static final int strResLowerY = 2131756077;

	public static final int strResLowerY0 = 2131756143;

	public static final int strResLowerY1 = 2131756214;

	public static final int strResLowerY2 = 2131756433;

	public static final int strResY = 2131756109;

	public static final int strResY0 = 2131756179;

	public static final int strResY1 = 2131756254;

	// Z
	public static final int strResLowerZ = 2131756079;

	public static final int strResLowerZ0 = 2131756144;

	public static final int strResLowerZ1 = 2131756215;

	public static final int strResLowerZ2 = 2131756460;

	public static final int strResZ = 2131756110;

	public static final int strResZ0 = 2131756183;

	public static final int strResZ1 = 2131756256;

	/**
	 * From here on, each field takes the R.string entry whose name matches the field's name
	 * exactly, camelCase or snake_case alike. The id therefore follows the generated resource
	 * table. A new field should keep its name equal to its resource name to hold that match.
	 */
	public static final int accountProfileTitle = R.string.accountProfileTitle;

	public static final int accountRequired = R.string.accountRequired;

	public static final int address_required = R.string.address_required;

	public static final int agreementNotChecked = R.string.agreementNotChecked;

	/**
	 * alertCancel, cancel, logoutCancel, scoreCancel and unregisterCancel are separate resources,
	 * so editing the text of one leaves the others unchanged.
	 */
	public static final int alertCancel = R.string.alertCancel;

	public static final int alertConfirm = R.string.alertConfirm;

	/**
	 * alertTitle, commonTitle, errorTitle, tipTitle and tips each name their own resource, so
	 * retitling one dialog does not retitle the rest.
	 */
	public static final int alertTitle = R.string.alertTitle;

	public static final int alipayAppId = R.string.alipayAppId;

	public static final int cancel = R.string.cancel;

	public static final int captchaLoadFailed = R.string.captchaLoadFailed;

	public static final int captchaRequired = R.string.captchaRequired;

	public static final int cash_price_format = R.string.cash_price_format;

	public static final int cellphone_required = R.string.cellphone_required;

	/**
	 * checkingOrder, checking_payment and waitingPayResult are distinct entries, so their texts
	 * can differ even where the names suggest the same moment.
	 */
	public static final int checkingOrder = R.string.checkingOrder;

	public static final int checking_payment = R.string.checking_payment;

	public static final int commonTitle = R.string.commonTitle;

	public static final int copySuccess = R.string.copySuccess;

	public static final int create_order_failed = R.string.create_order_failed;

	/**
	 * creatingOrder and creating_order differ only in naming style but are two resources with two
	 * ids. A caller shows whichever one it names, and editing one does not change the other.
	 */
	public static final int creatingOrder = R.string.creatingOrder;

	public static final int creating_order = R.string.creating_order;

	public static final int currency_symbol = R.string.currency_symbol;

	public static final int deductScoreFailed = R.string.deductScoreFailed;

	/**
	 * discountFormat and discount_format are likewise two separate resources.
	 */
	public static final int discountFormat = R.string.discountFormat;

	public static final int discount_format = R.string.discount_format;

	public static final int donate_success_message = R.string.donate_success_message;

	public static final int donate_success_title = R.string.donate_success_title;

	public static final int donate_title = R.string.donate_title;

	public static final int downloadNewVersion = R.string.downloadNewVersion;

	public static final int emailBodyTemplate = R.string.emailBodyTemplate;

	public static final int emailContactFormat = R.string.emailContactFormat;

	public static final int emailSubjectFormat = R.string.emailSubjectFormat;

	public static final int errorTitle = R.string.errorTitle;

	public static final int evaluate = R.string.evaluate;

	public static final int evaluateLater = R.string.evaluateLater;

	public static final int evaluateMessage = R.string.evaluateMessage;

	public static final int evaluateTitle = R.string.evaluateTitle;

	public static final int exit = R.string.exit;

	public static final int getMorePoints = R.string.getMorePoints;

	public static final int google_app_id = R.string.google_app_id;

	public static final int invalid_amount_message = R.string.invalid_amount_message;

	public static final int invalid_amount_title = R.string.invalid_amount_title;

	public static final int invalid_goods = R.string.invalid_goods;

	public static final int late_night_tip = R.string.late_night_tip;

	public static final int later = R.string.later;

	public static final int level_high = R.string.level_high;

	public static final int level_low = R.string.level_low;

	public static final int loadFailed = R.string.loadFailed;

	/**
	 * loadGoodsFailed and load_goods_failed are two entries, as are loginRequired and
	 * login_required below.
	 */
	public static final int loadGoodsFailed = R.string.loadGoodsFailed;

	public static final int loadOrdersFailed = R.string.loadOrdersFailed;

	public static final int load_goods_failed = R.string.load_goods_failed;

	public static final int loading = R.string.loading;

	public static final int loggingIn = R.string.loggingIn;

	public static final int login = R.string.login;

	public static final int loginFailed = R.string.loginFailed;

	public static final int loginFailedReason = R.string.loginFailedReason;

	/**
	 * loginRequired, login_required, notLoggedIn and accountRequired are four independent
	 * resources.
	 */
	public static final int loginRequired = R.string.loginRequired;

	public static final int loginSuccess = R.string.loginSuccess;

	public static final int loginTitle = R.string.loginTitle;

	public static final int loginToPay = R.string.loginToPay;

	public static final int loginVerifying = R.string.loginVerifying;

	public static final int login_required = R.string.login_required;

	public static final int login_type_unavailable = R.string.login_type_unavailable;

	public static final int logoutCancel = R.string.logoutCancel;

	public static final int logoutConfirm = R.string.logoutConfirm;

	public static final int logoutConfirmMessage = R.string.logoutConfirmMessage;

	public static final int networkUnavailable = R.string.networkUnavailable;

	public static final int newVersionMessage = R.string.newVersionMessage;

	public static final int newVersionTitle = R.string.newVersionTitle;

	/**
	 * no_permission and permissionDenied point at different resources.
	 */
	public static final int no_permission = R.string.no_permission;

	public static final int notLoggedIn = R.string.notLoggedIn;

	public static final int ok = R.string.ok;

	public static final int openSettings = R.string.openSettings;

	public static final int openVip = R.string.openVip;

	public static final int orderNoLabel = R.string.orderNoLabel;

	/**
	 * order_paid_message and order_paid_title are separate from paySuccessMessage and
	 * paySuccessTitle.
	 */
	public static final int order_paid_message = R.string.order_paid_message;

	public static final int order_paid_title = R.string.order_paid_title;

	public static final int originalPricePrefix = R.string.originalPricePrefix;

	public static final int params_empty = R.string.params_empty;

	public static final int passwordRequired = R.string.passwordRequired;

	/**
	 * payFailed, payFailedTitle and payment_failed are three separate resources.
	 */
	public static final int payFailed = R.string.payFailed;

	public static final int payFailedTitle = R.string.payFailedTitle;

	public static final int payNow = R.string.payNow;

	/**
	 * payResultUnknownMessage and payResultUnknownTitle are separate from
	 * payment_unconfirmed_message and payment_unconfirmed_title.
	 */
	public static final int payResultUnknownMessage = R.string.payResultUnknownMessage;

	public static final int payResultUnknownTitle = R.string.payResultUnknownTitle;

	public static final int paySuccessMessage = R.string.paySuccessMessage;

	public static final int paySuccessTitle = R.string.paySuccessTitle;

	public static final int pay_note_format = R.string.pay_note_format;

	public static final int paying = R.string.paying;

	public static final int payment_failed = R.string.payment_failed;

	public static final int payment_unconfirmed_message = R.string.payment_unconfirmed_message;

	public static final int payment_unconfirmed_title = R.string.payment_unconfirmed_title;

	public static final int permissionDenied = R.string.permissionDenied;

	/**
	 * pointsFormat, points_format and scoreFormat are three separate resources, so changing the
	 * text of one leaves the other two as they were.
	 */
	public static final int pointsFormat = R.string.pointsFormat;

	public static final int points_format = R.string.points_format;

	public static final int points_price_format = R.string.points_price_format;

	public static final int priceUnit = R.string.priceUnit;

	public static final int privacyPolicy = R.string.privacyPolicy;

	public static final int qqContactFormat = R.string.qqContactFormat;

	public static final int qq_app_id = R.string.qq_app_id;

	public static final int queryScoreFailed = R.string.queryScoreFailed;

	public static final int read_storage_permission_tips = R.string.read_storage_permission_tips;

	public static final int receiver_name_required = R.string.receiver_name_required;

	public static final int request_param_error = R.string.request_param_error;

	public static final int retry = R.string.retry;

	public static final int scoreCancel = R.string.scoreCancel;

	public static final int scoreFormat = R.string.scoreFormat;

	public static final int scoreListTitle = R.string.scoreListTitle;

	public static final int scoreMallTitle = R.string.scoreMallTitle;

	public static final int scoreNotEnough = R.string.scoreNotEnough;

	public static final int scoreNotEnoughFormat = R.string.scoreNotEnoughFormat;

	public static final int scoreRequiredFormat = R.string.scoreRequiredFormat;

	public static final int scoreTitle = R.string.scoreTitle;

	public static final int score_mall_cart_title = R.string.score_mall_cart_title;

	public static final int selectGoodsFirst = R.string.selectGoodsFirst;

	/**
	 * selectPayMethodFirst and select_pay_method are separate resources.
	 */
	public static final int selectPayMethodFirst = R.string.selectPayMethodFirst;

	public static final int select_pay_method = R.string.select_pay_method;

	public static final int sendEmailFailed = R.string.sendEmailFailed;

	public static final int serviceAgreement = R.string.serviceAgreement;

	public static final int serviceEmail = R.string.serviceEmail;

	public static final int serviceQq = R.string.serviceQq;

	/**
	 * Each status field points at its own resource. Adding another status string means adding both
	 * the resource and a field of the same name here.
	 */
	public static final int statusClosed = R.string.statusClosed;

	public static final int statusNotPay = R.string.statusNotPay;

	public static final int statusPayFailed = R.string.statusPayFailed;

	public static final int statusPayed = R.string.statusPayed;

	public static final int statusRefunded = R.string.statusRefunded;

	public static final int statusRefundedAll = R.string.statusRefundedAll;

	public static final int statusRefunding = R.string.statusRefunding;

	public static final int statusRevoked = R.string.statusRevoked;

	public static final int statusWaitingPay = R.string.statusWaitingPay;

	public static final int stockLow = R.string.stockLow;

	public static final int stockSufficient = R.string.stockSufficient;

	public static final int tipTitle = R.string.tipTitle;

	public static final int tips = R.string.tips;

	public static final int titleMyOrders = R.string.titleMyOrders;

	public static final int titleVip = R.string.titleVip;

	public static final int unregisterCancel = R.string.unregisterCancel;

	public static final int unregisterConfirm = R.string.unregisterConfirm;

	public static final int unregisterConfirmMessage = R.string.unregisterConfirmMessage;

	public static final int unregisterFailed = R.string.unregisterFailed;

	public static final int unregisterSuccess = R.string.unregisterSuccess;

	public static final int unsupported_pay_method = R.string.unsupported_pay_method;

	public static final int userAgreementContent = R.string.userAgreementContent;

	public static final int userIdFormat = R.string.userIdFormat;

	public static final int vipDaysFormat = R.string.vipDaysFormat;

	public static final int vipExpiredSuffix = R.string.vipExpiredSuffix;

	public static final int vipExpiresAtFormat = R.string.vipExpiresAtFormat;

	public static final int vipRequired = R.string.vipRequired;

	public static final int vipStatusFormat = R.string.vipStatusFormat;

	public static final int vipStatusNone = R.string.vipStatusNone;

	public static final int vipTipDefault = R.string.vipTipDefault;

	public static final int vipTipRare = R.string.vipTipRare;

	public static final int waitingPayResult = R.string.waitingPayResult;

	/**
	 * weixinAppId and weixin_open_app_id refer to two different resources with separate ids.
	 */
	public static final int weixinAppId = R.string.weixinAppId;

	public static final int weixin_open_app_id = R.string.weixin_open_app_id;

	/**
	 * write_storage_permission_tips and read_storage_permission_tips are independent entries, so
	 * changing one leaves the other's text unchanged.
	 */
	public static final int write_storage_permission_tips = R.string.write_storage_permission_tips;
}
