/*
 * Holds a fixed table of kitchen-terminal interface strings in four languages and looks them up by
 * their Chinese text. The static block calls add once per phrase during class initialization. Each
 * call stores the Chinese key with its English, Thai and Burmese wording in a four-slot array, and
 * after that the map is only read. get picks one slot by a language index from 0 to 3. It falls
 * back to the Chinese key when a phrase was never added.
 */
package com.torbelor.kitchen;

import java.util.HashMap;
import java.util.Map;

final class KitchenCopy {
    /**
     * Keyed by the Chinese phrase. Each value array has the layout [Chinese, English, Thai,
     * Burmese], so the array slot equals the language index passed to get. The map is written only
     * inside the static initializer and only read afterwards.
     */
    private static final Map<String, String[]> COPY = new HashMap<>();

    static {
        // For example, get("已点单", 2) returns the Thai slot of this row, and get("已点单", 0) returns
        // the key itself.
        add("已点单", "Ordered", "รับออเดอร์", "မှာပြီး");
        add("制作中", "Cooking", "กำลังทำ", "ချက်နေသည်");
        add("立即制作", "Start now", "เริ่มทำทันที", "စတင်ချက်ရန်");
        add("已制作", "Elapsed", "ใช้เวลา", "ကြာချိန်");
        add("完成明细", "History", "ประวัติ", "မှတ်တမ်း");
        add("统计", "Totals", "สถิติ", "စာရင်း");
        add("查看更多", "Show more", "ดูเพิ่มเติม", "ထပ်ကြည့်ရန်");
        add("暂无制作中的菜品", "Nothing in progress", "ไม่มีรายการที่กำลังทำ", "ချက်နေသောပွဲ မရှိပါ");
        // Keys are the full Chinese sentence, punctuation included, so a caller must pass exactly
        // the same text. Any difference misses the map, and get returns the key unchanged.
        add("点「立即制作」后，菜品会移到这里。", "Tap Start now to move a dish here.", "แตะเริ่มทำเพื่อย้ายรายการมาที่นี่", "စတင်ချက်ရန် နှိပ်လျှင် ဤနေရာသို့ ရွှေ့ပါမည်။");
        add("后厨工作台", "Kitchen terminal", "หน้าจอครัว", "မီးဖိုချောင် အလုပ်မျက်နှာပြင်");
        add("工作台账号", "Station account", "บัญชีประจำจุด", "အလုပ်နေရာ အကောင့်");
        add("密码", "Password", "รหัสผ่าน", "စကားဝှက်");
        add("登录", "Sign in", "เข้าสู่ระบบ", "ဝင်ရန်");
        add("使用工作台账号登录", "Use your station account", "ใช้บัญชีประจำจุดเพื่อเข้าสู่ระบบ", "အလုပ်နေရာ အကောင့်ဖြင့် ဝင်ပါ");
        add("正在登录…", "Signing in…", "กำลังเข้าสู่ระบบ…", "ဝင်နေသည်…");
        add("选择语言", "Choose language", "เลือกภาษา", "ဘာသာစကား ရွေးပါ");
        add("收银台", "Cashier", "จุดแคชเชียร์", "ငွေရှင်းကောင်တာ");
        add("后厨", "Kitchen", "ครัว", "မီးဖိုချောင်");
        add("冷台小菜台", "Cold station", "จุดอาหารเย็น", "အအေးစာ ပြင်ဆင်ရာ");
        add("烤台鹅肝台", "Grill station", "จุดย่าง", "အကင် ပြင်ဆင်ရာ");
        add("工作台", "Station", "จุดทำงาน", "အလုပ်နေရာ");
        add("当前账号", "Account", "บัญชี", "အကောင့်");
        add("返回", "Back", "กลับ", "နောက်သို့");
        add("退出并切换账号", "Sign out and switch", "ออกและสลับบัญชี", "ထွက်ပြီး အကောင့်ပြောင်းရန်");
        add("待做", "To do", "รอทำ", "လုပ်ရန်");
        add("已完成", "Done", "ทำเสร็จ", "ပြီးပြီ");
        add("已连接", "Live", "เชื่อมต่อแล้ว", "ချိတ်ဆက်ပြီး");

        add("重连中", "Reconnecting", "กำลังเชื่อมต่อใหม่", "ပြန်ချိတ်ဆက်နေသည်");
        add("上次同步", "Last sync", "ซิงก์ล่าสุด", "နောက်ဆုံး ချိတ်ဆက်ချိန်");
        add("最近 24 小时", "Last 24 hours", "24 ชั่วโมงล่าสุด", "လွန်ခဲ့သော ၂၄ နာရီ");
        add("等候最久优先", "Longest wait first", "รอนานสุดก่อน", "စောင့်ချိန်အကြာဆုံး ဦးစားပေး");
        add("登录已过期", "Session expired. Sign in again.", "เซสชันหมดอายุ โปรดเข้าสู่ระบบอีกครั้ง", "ဝင်ရောက်မှု သက်တမ်းကုန်ပါပြီ။ ပြန်ဝင်ပါ။");
        add("此账号没有可用工作台", "No station is assigned to this account.", "บัญชีนี้ยังไม่มีจุดทำงาน", "ဤအကောင့်တွင် အလုပ်နေရာ မရှိပါ။");
        add("无法连接，恢复后自动刷新", "Offline. Updates resume after reconnecting.", "ออฟไลน์ จะอัปเดตเมื่อเชื่อมต่ออีกครั้ง", "ချိတ်ဆက်မှုမရှိပါ။ ပြန်ချိတ်ဆက်လျှင် အလိုအလျောက် အသစ်ပြမည်။");
        add("暂无完成记录", "No completed dishes yet", "ยังไม่มีรายการที่ทำเสร็จ", "ပြီးသည့် ဟင်းပွဲ မရှိသေးပါ");
        add("暂无待做菜品", "No dishes to prepare", "ไม่มีรายการรอทำ", "လုပ်ရန် ဟင်းပွဲ မရှိပါ");
        add("菜品", "Dish", "อาหาร", "ဟင်းပွဲ");
        add("完成份数", "Portions done", "จำนวนที่ทำเสร็จ", "ပြီးသော ပွဲအရေအတွက်");
        add("今日", "Today", "วันนี้", "ယနေ့");
        add("昨日", "Yesterday", "เมื่อวาน", "မနေ့က");
        add("累计", "Total", "สะสม", "စုစုပေါင်း");
        add("菜品明细", "By dish", "แยกตามเมนู", "ဟင်းပွဲအလိုက်");

        // The stored text keeps its %d placeholders, and each translation has as many of them as
        // the key, so one argument list fits every language. get returns the template unformatted.
        add("本台 %d 道 · 单位 份", "%d dishes · portions", "%d เมนู · หน่วยเป็นที่", "ဟင်း %d မျိုး · ပွဲ");
        add("自取", "Pickup", "รับเอง", "လာယူရန်");
        add("外卖", "Delivery", "จัดส่ง", "ပို့ဆောင်ရန်");
        add("桌", "Table", "โต๊ะ", "စားပွဲ");
        add("加单", "Add-on", "สั่งเพิ่ม", "ထပ်မှာ");
        // The key is a single word, while the other languages also spell out the min:sec form of
        // the waiting time.
        add("已等", "Wait · min:sec", "รอ · นาที:วินาที", "စောင့်ချိန် · မိနစ်:စက္ကန့်");
        add("备注", "Note", "หมายเหตุ", "မှတ်ချက်");
        add("按桌完成", "Done by table", "เสร็จตามโต๊ะ", "စားပွဲအလိုက်");
        add("确认全部完成", "Confirm all done", "ยืนยันว่าเสร็จทั้งหมด", "အားလုံးပြီးကြောင်း အတည်ပြုရန်");
        add("确认", "Confirm", "ยืนยัน", "အတည်ပြုရန်");
        add("份", "portion(s)", "ที่", "ပွဲ");
        add("完成时间", "Ready at", "เวลาที่ทำเสร็จ", "ပြီးသည့်အချိန်");
        add("网络断开，恢复连接后再操作", "Offline. Reconnect before completing.", "ออฟไลน์ โปรดเชื่อมต่อก่อนบันทึก", "အင်တာနက်ပြန်ချိတ်ဆက်ပြီးမှ မှတ်တမ်းတင်ပါ။");
        add("选择这次做好的桌号和份数", "Select the tables and portions that are ready", "เลือกโต๊ะและจำนวนที่ทำเสร็จ", "ပြီးသည့် စားပွဲနှင့် အရေအတွက်ကို ရွေးပါ");
        add("取消", "Cancel", "ยกเลิก", "ပယ်ဖျက်ရန်");
        add("确认完成", "Confirm done", "ยืนยันว่าทำเสร็จ", "ပြီးကြောင်း အတည်ပြုပါ");
        add("请选择完成份数", "Select a quantity", "เลือกจำนวน", "အရေအတွက် ရွေးပါ");
        add("数据已变化，请刷新", "Data changed. Refresh the queue.", "ข้อมูลเปลี่ยน โปรดรีเฟรช", "အချက်အလက် ပြောင်းသွားပါပြီ။ အသစ်ပြန်ဖွင့်ပါ။");
        add("正在提交…", "Saving…", "กำลังบันทึก…", "သိမ်းနေသည်…");
        add("菜品已变化或被其他手机完成，已刷新", "Dish changed. The queue has been refreshed.", "รายการเปลี่ยนแล้ว อัปเดตคิวแล้ว", "ဟင်းပွဲအခြေအနေ ပြောင်းသွား၍ စာရင်းကို အသစ်ပြထားသည်။");
        add("未确认提交结果", "Save could not be confirmed", "ยังยืนยันการบันทึกไม่ได้", "သိမ်းဆည်းမှုကို အတည်မပြုနိုင်ပါ");
        add("请重试核对。重复提交不会重复计数。", "Retry to check. Portions will only be counted once.", "ลองอีกครั้ง ระบบจะนับรายการเพียงครั้งเดียว", "ထပ်မံစမ်းပါ။ အရေအတွက်ကို တစ်ကြိမ်သာ ရေတွက်ပါမည်။");
        add("重试", "Retry", "ลองอีกครั้ง", "ထပ်စမ်းရန်");
        add("刷新核对", "Refresh", "รีเฟรช", "အသစ်ပြရန်");
        add("账号或密码不正确", "Incorrect account or password", "บัญชีหรือรหัสผ่านไม่ถูกต้อง", "အကောင့် သို့မဟုတ် စကားဝှက် မမှန်ပါ");
        add("此账号没有后厨权限", "This account lacks kitchen access", "บัญชีนี้ไม่มีสิทธิ์เข้าถึงครัว", "ဤအကောင့်တွင် မီးဖိုချောင် အသုံးပြုခွင့် မရှိပါ");
        add("尝试次数过多，请稍后再试", "Too many attempts. Try again later.", "ลองหลายครั้งเกินไป โปรดลองใหม่ภายหลัง", "ကြိုးစားမှု များလွန်းပါသည်။ နောက်မှ ထပ်စမ်းပါ။");
        add("连接失败，请检查网络后重试", "Connection failed. Check your network.", "เชื่อมต่อไม่สำเร็จ โปรดตรวจสอบอินเทอร์เน็ต", "ချိတ်ဆက်မှု မအောင်မြင်ပါ။ ကွန်ရက်ကို စစ်ဆေးပါ။");
        // This key and the one for choosing a station below map to the same English and Thai
        // wording. Lookups stay distinct because the map is indexed by the key, not by the
        // translation.
        add("选择分区", "Choose station", "เลือกจุดทำงาน", "အလုပ်နေရာ ရွေးပါ");
        add("请输入账号和密码", "Enter your account and password", "กรอกบัญชีและรหัสผ่าน", "အကောင့်နှင့် စကားဝှက် ထည့်ပါ။");
        add("输入密码", "Enter password", "กรอกรหัสผ่าน", "စကားဝှက် ထည့်ပါ");
        add("选择工作台", "Choose station", "เลือกจุดทำงาน", "အလုပ်နေရာ ရွေးပါ");
        add("仅显示你有权限的工作台。", "Only your assigned stations are shown.", "แสดงเฉพาะจุดที่คุณมีสิทธิ์", "သင့်အား သတ်မှတ်ထားသည့် အလုပ်နေရာများသာ ပြထားသည်။");
        add("返回登录", "Back to sign in", "กลับไปหน้าเข้าสู่ระบบ", "ဝင်ရန် စာမျက်နှာသို့ ပြန်သွားပါ");
        add("点选后立即切换。", "Tap a language to switch.", "แตะภาษาเพื่อเปลี่ยน", "ပြောင်းလိုသည့် ဘာသာစကားကို နှိပ်ပါ။");
        add("退出并切换账号？", "Sign out and switch accounts?", "ออกและสลับบัญชีหรือไม่", "ထွက်ပြီး အကောင့် ပြောင်းမလား။");
        add("退出后回到登录页。", "You will return to the sign-in screen.", "จะกลับไปหน้าเข้าสู่ระบบ", "ဝင်ရန် စာမျက်နှာသို့ ပြန်ရောက်ပါမည်။");
        add("继续使用", "Stay signed in", "ใช้งานต่อ", "ဆက်သုံးရန်");
        add("退出登录", "Sign out", "ออกจากระบบ", "ထွက်ရန်");
        add("全部桌号", "All tables", "ทุกโต๊ะ", "စားပွဲအားလုံး");
        add("选择桌号", "Choose a table", "เลือกโต๊ะ", "စားပွဲ ရွေးပါ");
        add("做好后的记录会显示在这里。", "Completed dishes will appear here.", "รายการที่ทำเสร็จจะแสดงที่นี่", "ပြီးသည့် ဟင်းပွဲများ ဤနေရာတွင် ပြမည်။");
        add("新订单分到本台后，会自动显示在这里。", "New orders for this station will appear here.", "ออเดอร์ใหม่ของจุดนี้จะแสดงที่นี่", "ဤနေရာသို့ သတ်မှတ်ထားသည့် အော်ဒါအသစ်များကို ဤတွင် ပြပါမည်။");
        add("当前桌号没有待做菜品。", "No dishes to prepare for this table.", "โต๊ะนี้ไม่มีรายการรอทำ", "ဤစားပွဲအတွက် လုပ်ရန် ဟင်းပွဲ မရှိပါ။");
        add("自取/外卖", "Pickup / delivery", "รับเอง / จัดส่ง", "လာယူရန် / ပို့ဆောင်ရန်");
        add("未注明桌号", "Table not specified", "ไม่ระบุโต๊ะ", "စားပွဲ မသတ်မှတ်ထားပါ");
        add("已做好", "Ready", "ทำเสร็จ", "ပြီးပါပြီ");
        add("待做份数", "Portions to do", "จำนวนที่ต้องทำ", "လုပ်ရန် အရေအတွက်");
        add("请确认下列桌次已上菜或已打包。", "Confirm these portions have been served or packed.", "ยืนยันว่าเสิร์ฟหรือบรรจุเรียบร้อยแล้ว", "ဧည့်သည်ထံချပြီး သို့မဟုတ် ထုပ်ပိုးပြီးကြောင်း အတည်ပြုပါ။");
        add("桌数", "Tables", "จำนวนโต๊ะ", "စားပွဲ အရေအတွက်");
        // With an argument of 3, formatting the English slot of this row gives "Confirm 3".
        add("确认完成 %d 份", "Confirm %d", "ยืนยัน %d ที่", "%d ပွဲ အတည်ပြုရန်");
        add("已选 %d 份", "Selected %d", "เลือกแล้ว %d ที่", "%d ပွဲ ရွေးထားသည်");
        add("点 ＋ 选择已上菜或已打包的份数。", "Tap + for served or packed portions.", "แตะ + เลือกจำนวนที่เสิร์ฟหรือบรรจุแล้ว", "ချပြီး သို့မဟုတ် ထုပ်ပိုးပြီးသော ပွဲရေကို + ဖြင့်ရွေးပါ။");
        add("加一份", "Add one portion", "เพิ่มหนึ่งที่", "တစ်ပွဲ တိုးရန်");
        add("减一份", "Remove one portion", "ลดหนึ่งที่", "တစ်ပွဲ လျှော့ရန်");
        add("提交结果未确认", "Save could not be confirmed", "ยังยืนยันการบันทึกไม่ได้", "သိမ်းဆည်းမှုကို အတည်မပြုနိုင်ပါ");
        add("网络中断时，刚才的操作可能已送达。", "The update may have arrived before the connection dropped.", "ระบบอาจได้รับรายการก่อนที่การเชื่อมต่อจะขาด", "ချိတ်ဆက်မှု ပြတ်မီ ပြောင်းလဲချက် ရောက်ရှိပြီး ဖြစ်နိုင်သည်။");
        add("本次提交", "Submitted", "รายการที่ส่ง", "ပေးပို့ခဲ့သည့် အရေအတွက်");
        add("可安全重试", "You can retry safely", "ลองใหม่ได้อย่างปลอดภัย", "စိတ်ချစွာ ပြန်စမ်းနိုင်သည်");
        add("重试提交", "Retry update", "ลองบันทึกอีกครั้ง", "ပြန်လည် ပေးပို့ရန်");
        add("刷新队列核对", "Refresh queue", "รีเฟรชคิวเพื่อตรวจสอบ", "စာရင်း ပြန်ဖွင့်ရန်");
        // Two placeholders in a fixed order, days then hours, in every language. Formatting the
        // English slot with 2 and 5 gives "2 d 5 h".
        add("%d 天 %d 小时", "%d d %d h", "%d วัน %d ชม.", "%d ရက် %d နာရီ");
    }

    /**
     * Stores the key again as slot 0, so index 0 yields the Chinese text through the same array
     * access as the other languages. A repeated key would replace the earlier row, since
     * HashMap.put overwrites the existing value.
     */
    private static void add(String key, String english, String thai, String burmese) {
        COPY.put(key, new String[]{key, english, thai, burmese});
    }

    /**
     * index selects the language slot and is expected to be from 0 to 3. A registered key with an
     * index outside that range throws ArrayIndexOutOfBoundsException. An unregistered key returns
     * the key for any index, because the array is never touched.
     */
    static String get(String key, int index) {
        String[] values = COPY.get(key);
        // A missing phrase falls back to the key itself, so untranslated text shows in Chinese
        // instead of failing. A null key also ends here: HashMap.get(null) returns null because no
        // null key is ever stored, so null is returned.
        return values != null ? values[index] : key;
    }
}
