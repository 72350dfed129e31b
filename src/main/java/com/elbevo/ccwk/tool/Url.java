package com.elbevo.ccwk.tool;

/**
 * Holds the server endpoints as compile-time string constants. Each value is the same scheme,
 * host, path and v1_1_1 segment, then "index.php?route=", then a slash-separated route, so only
 * the route differs between fields. Because these are static final Strings with constant
 * initialisers, Java copies their values into every class that reads them. After editing a value
 * here, each calling class must be recompiled as well, or it keeps the old string.
 */
public class Url {
    //通用参数接口
    public final static String LOGIN_URL = "https://api.service.example/v1_1_1/index.php?route=common/login";
    /**
     * Every URL already has a query string that starts at "?route=", so callers must add extra
     * parameters with "&". For example, UPDATE_SOFT_URL + "&id=5" gives
     * "...route=common/update&id=5". Adding "?id=5" instead would put "?id=5" inside the route
     * value itself.
     */
    public final static String UPDATE_SOFT_URL = "https://api.service.example/v1_1_1/index.php?route=common/update";
    public final static String STORE_URL = "https://api.service.example/v1_1_1/index.php?route=common/store";
    public final static String FEEDBACK_URL = "https://api.service.example/v1_1_1/index.php?route=common/feedback";
    //user接口
    public final static String CHANGE_PASSWORD_URL = "https://api.service.example/v1_1_1/index.php?route=user/user/change_password";
    /**
     * The user routes all go to the user/user controller, and only the last segment picks the
     * action. The same controller-then-action pattern holds for every group below, so renaming a
     * controller on the server means editing each of its constants here.
     */
    public final static String UPDATE_PN_SETTING_URL = "https://api.service.example/v1_1_1/index.php?route=user/user/update_pn_setting";
    public final static String GET_USERS_URL = "https://api.service.example/v1_1_1/index.php?route=user/user/get_users";
    public final static String USER_INFO_URL = "https://api.service.example/v1_1_1/index.php?route=user/user/get_info";
    //device 接口
    public final static String REGISTER_DEVICE_URL = "https://api.service.example/v1_1_1/index.php?route=device/device/register_device";
    /**
     * The device routes go to device/device. Like the rest of the file, this value has the v1_1_1
     * version written into it, and no shared base constant exists, so changing the API version
     * means editing every string in the class.
     */
    public final static String UPDATE_STATUS_URL = "https://api.service.example/v1_1_1/index.php?route=device/device/update_status";
    //vip plus接口
    public final static String GET_COMBOS_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/get_combos";
    /**
     * The route this value names is the plural get_recharge_histories, not a singular
     * get_recharge_history.
     */
    public final static String GET_RECHARGE_HISTORY_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/get_recharge_histories";
    /**
     * The route is generate_card_number rather than an action starting with get_, even though the
     * constant's name begins with GET.
     */
    public final static String GET_CARD_NUMBER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/generate_card_number";
    public final static String GET_VIP_LEVELS_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/get_vip_levels";
    public final static String ADD_VIP_USER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/add";
    public final static String UPDATE_VIP_USER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/update";
    public final static String SEARCH_VIP_USER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/search";
    public final static String GET_VIP_USER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/get_vip_user";
    public final static String SET_VIP_USER_PICTURE_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/set_picture";
    public final static String ADD_VISIT_HISTORY_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/add_visit_history";
    public final static String ADD_VIP_USER_CHARACTER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/add_character";
    public final static String UPDATE_VIP_USER_CHARACTER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/update_character";
    public final static String DELETE_VIP_USER_CHARACTER_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/delete_character";
    public final static String VIP_USER_CONSUME_HISTORIES_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/get_consume_histories";
    public final static String GET_VISIT_HISTORY_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/get_visit_histories";
    /**
     * The lookup key is carried in the route name get_vip_user_by_openid, which is separate from
     * GET_VIP_USER_URL's get_vip_user route two groups up.
     */
    public final static String GET_VIPUSER_BY_OPENID_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/get_vip_user_by_openid";
    public final static String DELETE_VISIT_HISTORY_URL = "https://api.service.example/v1_1_1/index.php?route=member/vip_user/delete_visit_history";
    /**
     * This add route uses the reminder/reminder controller. The get and delete routes in the same
     * set, on the next two lines, use member/visit_history, and ADD_VISIT_HISTORY_URL uses
     * member/vip_user. Changing visit-history routes can therefore mean editing constants that
     * point at three different controllers.
     */
    public final static String ADD_VISIT_HISTORY2_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/add_visit_history";
    /**
     * This set uses the generic action names gets and delete on member/visit_history, instead of
     * the longer get_visit_histories and delete_visit_history names on member/vip_user.
     */
    public final static String GET_VISIT_HISTORY2_URL = "https://api.service.example/v1_1_1/index.php?route=member/visit_history/gets";
    public final static String DELETE_VISIT_HISTORY2_URL = "https://api.service.example/v1_1_1/index.php?route=member/visit_history/delete";

    //car plus 接口
    public final static String GET_AUTO_COLORS_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/get_autocolors";
    /**
     * The car routes all go to member/car. The picture route on SET_CAR_PICTURE_URL uses the same
     * action name, set_picture, as SET_VIP_USER_PICTURE_URL, and only the controller tells them
     * apart.
     */
    public final static String GET_PRICE_GROUPS_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/get_price_groups";
    public final static String GET_INSURANCE_COMPANY_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/get_insurance_companies";
    public final static String ADD_CAR_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/add";
    public final static String UPDATE_CAR_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/update";
    public final static String SEARCH_CAR_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/search";
    /**
     * The detail route here is get_car, while SEARCH_CAR_URL above returns matches through search.
     */
    public final static String CAR_DETAIL_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/get_car";
    public final static String SET_CAR_PICTURE_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/set_picture";
    //案件plus接口
    public final static String CAR_FILE_URL = "https://api.service.example/v1_1_1/index.php?route=file/file/get_files";
    /**
     * The list route is get_files and this detail route is get_file on the same file/file
     * controller. The two differ only by the trailing "s", so a typo between them silently reaches
     * the other action.
     */
    public final static String CAR_FILE_DETAIL_URL = "https://api.service.example/v1_1_1/index.php?route=file/file/get_file";
    //reminder plus接口
    public final static String REMINDER_TYPE_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_types";
    public final static String GET_REMINDERS_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/get_reminders";
    /**
     * REMINDER_DETAIL_URL and GET_REMINDER_URL hold the identical string
     * reminder/reminder/get_reminder. Editing one without the other would send callers of the two
     * names to different routes.
     */
    public final static String REMINDER_DETAIL_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/get_reminder";
    public final static String REMINDER_EVENT_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/events";
    public final static String REMINDER_FINISH_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/finish_reminder_event";
    public final static String REMINDER_EVENT_DETAIL_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/event_detail";
    public final static String ADD_REMINDER_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/add";
    /**
     * This value targets the singular get_reminder_type, which is a different route from
     * REMINDER_TYPE_URL's plural get_reminder_types.
     */
    public final static String GET_REMINDER_FAILED_REASONS_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_type";
    /**
     * UPDATE_REMINDER_FAILED_REASON_URL and UPDATE_FAILED_REASONS_URL are equal strings, both
     * ending in update_failed_reasons. Any change to that route must be made to both fields.
     */
    public final static String UPDATE_REMINDER_FAILED_REASON_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/update_failed_reasons";
    public final static String UPDATE_FAILED_REASONS_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/update_failed_reasons";
    public final static String GET_REMINDER_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/get_reminder";
    public final static String GET_REMINDER_EVENT_LOGS_URL = "https://api.service.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_event_logs";

    //系统消息 接口
    public final static String GET_SYSTEM_MESSAGE_URL = "https://api.service.example/v1_1_1/index.php?route=system/message/gets";
    /**
     * The system message routes share system/message and differ only in the action: gets,
     * get_unread_count, mark_all_read and mark_read.
     */
    public final static String GET_SYSTEM_MESSAGE_UNREAD_COUNT_URL = "https://api.service.example/v1_1_1/index.php?route=system/message/get_unread_count";
    public final static String SYSTEM_MESSAGE_MARK_ALL_READ_URL = "https://api.service.example/v1_1_1/index.php?route=system/message/mark_all_read";
    public final static String SYSTEM_MESSAGE_MARK_READ_URL = "https://api.service.example/v1_1_1/index.php?route=system/message/mark_read";

    //微信 接口
    public final static String GET_CHAT_HISTORY_URL = "https://api.service.example/v1_1_1/index.php?route=weixin/weixin/get_messages";
    public final static String GET_WXUSER_INFO_URL = "https://api.service.example/v1_1_1/index.php?route=weixin/weixin/get_weixin_user_info";
    /**
     * The media routes split into two actions: upload_media_to_weixin for sending media, and
     * get_media_url on the next line for getting it back.
     */
    public final static String UPLOAD_MEDIA_TO_WEIXIN_URL = "https://api.service.example/v1_1_1/index.php?route=weixin/weixin/upload_media_to_weixin";
    public final static String GET_WEIXIN_MEDIA_URL = "https://api.service.example/v1_1_1/index.php?route=weixin/weixin/get_media_url";
    /**
     * The fan search is the only route in this group that uses the weixin/fan controller instead
     * of weixin/weixin.
     */
    public final static String WEIXIN_FAN_SEARCH_URL = "https://api.service.example/v1_1_1/index.php?route=weixin/fan/search";

    //证件识别类
    public final static String GET_RECOGNITIONS_URL = "https://api.service.example/v1_1_1/index.php?route=car/recognition/get_recognitions";
    public final static String UPDATE_RECOGNITION_URL = "https://api.service.example/v1_1_1/index.php?route=car/recognition/update_recognition";
    /**
     * This constant sits with the recognition routes but uses the member/car controller, which is
     * the same controller as the car group above.
     */
    public final static String GET_CAR_BY_LICENSE_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/get_car_by_license";
    //七牛图片接口
    public final static String GET_IMAGES_URL = "https://api.service.example/v1_1_1/index.php?route=common/image/get_images";
    public final static String GET_UPLOAD_TOKEN_URL = "https://api.service.example/v1_1_1/index.php?route=common/image/get_uptoken";
    /**
     * Adding and deleting a picture use add_image and delete_image on common/image.
     * GET_UPLOAD_TOKEN_URL's get_uptoken route is on the same controller.
     */
    public final static String ADD_PICTURE_URL = "https://api.service.example/v1_1_1/index.php?route=common/image/add_image";
    public final static String DELETE_PICTURE_URL = "https://api.service.example/v1_1_1/index.php?route=common/image/delete_image";
    //获取车辆的咨询等重要信息
    public final static String GET_IMPORTANT_INFO_URL = "https://api.service.example/v1_1_1/index.php?route=member/car/get_important_info";
    //车辆档案信息
    public final static String GET_CAR_RECORDS_URL = "https://api.service.example/v1_1_1/index.php?route=car/record/get_records";
    /**
     * The car record routes go to car/record. The setting route on the next line is the singular
     * get_record_setting.
     */
    public final static String ADD_CAR_RECORD_URL = "https://api.service.example/v1_1_1/index.php?route=car/record/add";
    public final static String GET_CAR_RECORD_SETTING_URL = "https://api.service.example/v1_1_1/index.php?route=car/record/get_record_setting";
    //获取机会列表（机会和商机）
    public final static String GET_OPPORTUNITY_SETTINGS_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/get_opportunity_setting";
    /**
     * Listing opportunities uses the search action. The matching clue list on SALES_CLUE_URL uses
     * get_problems on a different controller instead.
     */
    public final static String SALES_OPPORTUNITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/search";
    public final static String SALES_OPPORTUNITY_DETAIL_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/get_opportunity";
    public final static String ADD_SALES_OPPORTUNITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/add";
    public final static String UPDATE_SALES_OPPORTUNITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/update";
    public final static String DELETE_SALES_OPPORTUNITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/delete";
    /**
     * The user-activity trio of add_user_activity, get_user_activities and delete_user_activity is
     * repeated with the same action names for clues, on car/car_problem.
     */
    public final static String ADD_SALES_OPPORTUNITY_USER_ACTIVITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/add_user_activity";
    public final static String GET_SALES_OPPORTUNITY_USER_ACTIVITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/get_user_activities";
    public final static String DELETE_SALES_OPPORTUNITY_USER_ACTIVITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/opportunity/delete_user_activity";

    /**
     * The clue user-activity routes use car/car_problem, which is the same controller as the clue
     * constants that follow. Only the controller segment separates them from the opportunity
     * activity routes above.
     */
    public final static String GET_SALES_CLUE_USER_ACTIVITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/get_user_activities";
    public final static String ADD_SALES_CLUE_USER_ACTIVITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/add_user_activity";
    public final static String DELETE_SALES_CLUE_USER_ACTIVITY_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/delete_user_activity";
    //线索 接口
    public final static String GET_PROBLEM_CATEGORIES_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/get_problem_categories";
    /**
     * Clue list and detail follow the same plural and singular pairing as the file routes:
     * get_problems returns the list and get_problem returns one item.
     */
    public final static String SALES_CLUE_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/get_problems";
    public final static String SALES_CLUE_DETAIL_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/get_problem";
    public final static String ADD_SALES_CLUE_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/add";
    public final static String UPDATE_SALES_CLUE_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/update";
    /**
     * Deleting a clue uses the plain delete action on car/car_problem, matching the add and update
     * routes just above it.
     */
    public final static String DELETE_SALES_CLUE_URL = "https://api.service.example/v1_1_1/index.php?route=car/car_problem/delete";
}
