// Stand-in backend (see StubServer): the car routes. Cars, their service records and photos; the upload host
// (up.qiniu.com, which keeps an uploaded file under its key) and the image host (ccwk11.qiniudn.com/<key>) are
// served here too. The settings lists (colours, price groups, insurers, record types, car types, brands and models)
// come from the seed.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Registers the car, service-record and photo routes in StubServer's ROUTES table, keyed by path,
 * and serves each one from the shared in-memory rows. Most routes first take the caller from
 * req.user() and look only at rows with the caller's store_id, so a car of another store is
 * reported as missing. Photos take three calls in order: get_uptoken hands out a token, the upload
 * route checks it and keeps the bytes in FILES under "/"+key, and add_image only accepts a key
 * that is already in FILES, saving IMAGE_HOST+key as the image's url.
 */
class CarRoutes {

	/** What the car form sends (member/car/add and update). */
	private static final String[] FORM = { "license", "brand_id", "model_id", "color_id", "price_group_id", "insurance_company_id", "type",
			"date_bought", "date_insurance", "date_annual_inspection", "date_last_maintain", "date_registered", "date_wash_car",
			"date_last_enter", "date_next_maintain", "date_maintain_engine", "date_maintain_brake", "date_replace_tire", "date_wheel_alignment",
			"date_next_replace_tire", "date_next_wheel_alignment", "mileage", "mileage_last_maintain", "mileage_next_maintain", "engine_number",
			"frame_number", "chassis_number", "gearbox_number", "comment", "driving_license_image" };
	/** The car's date that a record of this key moves (car/record/add). */
	private static final Map<String, String> RECORD_DATES = Map.of("enter_store", "date_last_enter", "wash_car", "date_wash_car",
			"maintain_engine", "date_maintain_engine", "maintain_brake", "date_maintain_brake", "replace_tire", "date_replace_tire",
			"wheel_alignment", "date_wheel_alignment", "buy_insurance", "date_insurance");
	private static final String IMAGE_HOST = "http://ccwk11.qiniudn.com/";
	/** Upload tokens given out by common/image/get_uptoken. */
	private static final Set<String> UPTOKENS = new HashSet<>();

	static void register() throws Exception {
		FILES.put("/car_add_more.png", addMoreTile());
		ROUTES.put("member/car/add", req -> {
			JSONObject user = req.user();
			JSONObject car = new JSONObject().put("store_id", user.getString("store_id")).put("user_id", user.getString("user_id"));
			insert("cars", "car_id", fill(car, req));
			return ok();
		});
		ROUTES.put("member/car/update", req -> {
			fill(car(req), req);
			return ok();
		});
		ROUTES.put("member/car/get_car", req -> {
			JSONObject car = car(req);
			JSONObject answer = pick(car, "car_id", "vip_user_id");
			for (String key : FORM) {
				answer.put(key, car.getString(key));
			}
			String storeId = car.getString("store_id");
			answer.put("brand_name", name("auto_brands", "brand_id", car.getString("brand_id"), null))
					.put("model_name", name("auto_models", "model_id", car.getString("model_id"), null))
					.put("color_name", name("autocolors", "color_id", car.getString("color_id"), storeId))
					.put("price_group_name", name("price_groups", "id", car.getString("price_group_id"), storeId))
					.put("insurance_company_name", name("insurance_companies", "id", car.getString("insurance_company_id"), storeId))
					.put("type_name", name("car_types", "type", car.getString("type"), null))
					.put("maintain_period", maintainPeriod(car)).put("mileage_maintain_interval", mileageMaintainInterval(car))
					.put("substore", MemberRoutes.substore(find("vip_users", "vip_user_id", car.getString("vip_user_id"))))
					.put("driving_license_image", car.getString("driving_license_image").isEmpty() ? "" : new JSONObject(car.getString("driving_license_image")));
			JSONArray images = new JSONArray();
			for (JSONObject image : images(storeId, "2", car.getString("car_id"))) {
				images.put(pick(image, "url"));
			}
			answer.put("images", images);
			JSONObject owner = car.getString("vip_user_id").equals("0") ? null : MemberRoutes.carOwner(car.getString("vip_user_id"));
			if (owner == null) {
				answer.put("vip_user_name", JSONObject.NULL).put("vip_user_mobile", JSONObject.NULL).put("vip_user", new JSONArray());
			} else {
				answer.put("vip_user_name", owner.get("name")).put("vip_user_mobile", owner.get("mobile")).put("vip_user", owner);
			}
			JSONObject result = ok().put("car", answer).put("access", req.user().getJSONObject("access"));
			// what a customer who is not a member spent on this car
			int consumed = 0;
			for (JSONObject record : rows("consume_histories")) {
				if (record.getString("store_id").equals(storeId) && record.getString("vip_user_id").equals("0")
						&& record.getString("car_license").equalsIgnoreCase(car.getString("license"))) {
					consumed++;
				}
			}
			if (owner == null && consumed > 0) {
				result.put("nonmember_consume_history", new JSONObject().put("car_license", car.getString("license")).put("consume_history_total", String.valueOf(consumed)));
			}
			return result;
		});
		ROUTES.put("member/car/get_autocolors", req -> ok().put("autocolors", settings(req, "autocolors", "color_id", "name")));
		ROUTES.put("member/car/get_price_groups", req -> ok().put("price_groups", settings(req, "price_groups", "id", "name")));
		ROUTES.put("member/car/get_insurance_companies", req -> ok().put("insurance_companies", settings(req, "insurance_companies", "id", "name")));

		// service records of a car, newest first; a record moves the car's date of its kind, and may move its last visit and mileage
		ROUTES.put("car/record/get_record_setting", req -> ok().put("car_record_types", settings(req, "car_record_types", "name", "key")));
		ROUTES.put("car/record/get_records", req -> {
			JSONObject car = car(req, req.need("filter_car_id"));
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject record : rows("car_records")) {
				if (record.getString("car_id").equals(car.getString("car_id"))) {
					found.add(pick(record, "record_id", "name", "date", "comment"));
				}
			}
			found.sort((a, b) -> b.optString("date").compareTo(a.optString("date")) != 0 ? b.optString("date").compareTo(a.optString("date"))
					: Integer.parseInt(b.optString("record_id")) - Integer.parseInt(a.optString("record_id")));
			return page(found, req, "records");
		});
		ROUTES.put("car/record/add", req -> {
			JSONObject car = car(req);
			String date = req.need("date");
			String mileage = req.p("mileage");
			if (req.p("update_mileage").equals("1")) {
				car.put("mileage", req.need("mileage"));
			}
			if (req.p("update_date_enter").equals("1")) {
				car.put("date_last_enter", date);
			}
			if (RECORD_DATES.containsKey(req.p("key"))) {
				car.put(RECORD_DATES.get(req.p("key")), date);
			}
			insert("car_records", "record_id", new JSONObject().put("car_id", car.getString("car_id")).put("name", req.need("name")).put("key", req.p("key"))
					.put("date", date).put("mileage", mileage).put("comment", req.p("comment").isEmpty() ? JSONObject.NULL : req.p("comment"))
					.put("user_id", req.user().getString("user_id")));
			return ok();
		});

		// photos: uploaded to the upload host, then kept by reference (ref_type_id 2: a car)
		ROUTES.put("common/image/get_uptoken", req -> {
			req.user();
			// The real upload host takes signed tokens and checks their signature. Here a token is
			// only "<bucket>:<random UUID>", and the upload route accepts it only if this process
			// handed it out.
			String uptoken = req.need("bucket") + ":" + UUID.randomUUID();
			UPTOKENS.add(uptoken);
			return ok().put("uptoken", uptoken);
		});
		ROUTES.put("up.qiniu.com/", req -> {
			if (!UPTOKENS.contains(req.p("token"))) {
				throw new Fail("invalid token");
			}
			byte[] file = req.files.get("file");
			if (file == null) {
				throw new Fail("file is empty");
			}
			FILES.put("/" + req.need("key"), file);
			// The real upload host answers with its own digest of the file as "hash". Here it is
			// just the hex of Arrays.hashCode of the bytes, so it matches nothing that service
			// would return.
			return new JSONObject().put("key", req.p("key")).put("hash", Integer.toHexString(java.util.Arrays.hashCode(file)));
		});
		ROUTES.put("common/image/get_images", req -> {
			String storeId = req.user().getString("store_id");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject image : images(storeId, req.need("ref_type_id"), req.need("ref_id"))) {
				found.add(pick(image, "image_id", "url"));
			}
			return page(found, req, "images");
		});
		ROUTES.put("common/image/add_image", req -> {
			JSONObject car = car(req, req.need("ref_id"));
			String key = new JSONObject(req.need("image")).getString("k");
			if (!FILES.containsKey("/" + key)) {
				throw new Fail("图片未上传");
			}
			insert("images", "image_id", new JSONObject().put("store_id", car.getString("store_id")).put("ref_type_id", req.need("ref_type_id"))
					.put("ref_id", car.getString("car_id")).put("url", IMAGE_HOST + key));
			return ok();
		});
		ROUTES.put("common/image/delete_image", req -> {
			JSONObject image = find("images", "image_id", req.need("image_id"));
			if (image == null || !image.getString("store_id").equals(req.user().getString("store_id"))) {
				throw new Fail("图片不存在");
			}
			delete("images", "image_id", image.getString("image_id"));
			return ok();
		});
	}

	/** The time from the car's last maintenance to its next: whole months, else days; "" without both dates in order. */
	private static String maintainPeriod(JSONObject car) throws Exception {
		try {
			LocalDate last = LocalDate.parse(car.getString("date_last_maintain"));
			LocalDate next = LocalDate.parse(car.getString("date_next_maintain"));
			if (!next.isAfter(last)) {
				return "";
			}
			Period period = Period.between(last, next);
			return period.getDays() == 0 ? period.toTotalMonths() + "个月" : ChronoUnit.DAYS.between(last, next) + "天";
		} catch (DateTimeParseException e) {
			return "";
		}
	}

	/** The mileage from the car's last maintenance to its next; "" without both in order. */
	private static String mileageMaintainInterval(JSONObject car) throws Exception {
		try {
			long interval = Long.parseLong(car.getString("mileage_next_maintain")) - Long.parseLong(car.getString("mileage_last_maintain"));
			return interval > 0 ? String.valueOf(interval) : "";
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/** A member's cars, as the member's cars tab lists them (MemberRoutes' get_vip_user). */
	static JSONArray carsOf(String vipUserId) throws Exception {
		JSONArray cars = new JSONArray();
		for (JSONObject car : rows("cars")) {
			if (car.getString("vip_user_id").equals(vipUserId)) {
				JSONObject vipUser = find("vip_users", "vip_user_id", vipUserId);
				cars.put(pick(car, "car_id", "license", "brand_id").put("brand_name", name("auto_brands", "brand_id", car.getString("brand_id"), null))
						.put("model_name", name("auto_models", "model_id", car.getString("model_id"), null))
						.put("salesman", vipUser == null ? "" : MemberRoutes.salesmanName(vipUser)));
			}
		}
		return cars;
	}

	/** The car the call names (car_id), in the caller's store. */
	private static JSONObject car(Req req) throws Exception {
		return car(req, req.need("car_id"));
	}

	private static JSONObject car(Req req, String carId) throws Exception {
		JSONObject car = find("cars", "car_id", carId);
		if (car == null || !car.getString("store_id").equals(req.user().getString("store_id"))) {
			throw new Fail("车辆不存在");
		}
		return car;
	}

	private static JSONObject fill(JSONObject car, Req req) throws Exception {
		String license = req.need("license").toUpperCase();
		String vipUserId = req.p("vip_user_id").isEmpty() ? "0" : req.p("vip_user_id");
		JSONObject vipUser = find("vip_users", "vip_user_id", vipUserId);
		if (!vipUserId.equals("0") && (vipUser == null || !vipUser.getString("store_id").equals(car.getString("store_id")))) {
			throw new Fail("会员不存在");
		}
		for (String key : FORM) {
			car.put(key, req.p(key));
		}
		// "0": not chosen
		for (String key : new String[] { "brand_id", "model_id", "color_id", "price_group_id", "insurance_company_id", "type" }) {
			car.put(key, req.p(key).isEmpty() ? "0" : req.p(key));
		}
		return car.put("license", license).put("vip_user_id", vipUserId);
	}

	/** The name of a settings row by its id, "" when none (storeId null: the same for every store). */
	private static String name(String table, String idKey, String id, String storeId) throws Exception {
		for (JSONObject row : rows(table)) {
			if (row.getString(idKey).equals(id) && (storeId == null || row.getString("store_id").equals(storeId))) {
				return row.getString("name");
			}
		}
		return "";
	}

	/** The store's rows of a settings table, with the named keys. */
	private static JSONArray settings(Req req, String table, String... keys) throws Exception {
		String storeId = req.user().getString("store_id");
		JSONArray found = new JSONArray();
		for (JSONObject row : rows(table)) {
			if (row.getString("store_id").equals(storeId)) {
				found.put(pick(row, keys));
			}
		}
		return found;
	}

	/** The photos of a thing (ref_type_id 2: a car), newest first. */
	private static List<JSONObject> images(String storeId, String refTypeId, String refId) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject image : rows("images")) {
			if (image.getString("store_id").equals(storeId) && image.getString("ref_type_id").equals(refTypeId) && image.getString("ref_id").equals(refId)) {
				found.add(0, image);
			}
		}
		return found;
	}

	/** The "add more" tile of the car's photo grid (images.example/car_add_more.png): a grey square with a plus. */
	private static byte[] addMoreTile() throws Exception {
		BufferedImage tile = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = tile.createGraphics();
		graphics.setColor(new Color(0xe0e0e0));
		graphics.fillRect(0, 0, 100, 100);
		graphics.setColor(new Color(0x9e9e9e));
		graphics.fillRect(45, 20, 10, 60);
		graphics.fillRect(20, 45, 60, 10);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", out);
		return out.toByteArray();
	}
}
