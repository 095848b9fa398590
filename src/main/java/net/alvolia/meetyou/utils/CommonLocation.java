/*
 * Holds a fixed two-level table of Chinese administrative regions and answers lookups against it
 * by path. The static initializer fills locationMap once, when the class loads. The root key 全国
 * lists 34 top-level regions. Each of those regions has its own key, the root and the region name
 * joined by a comma, which lists that region's subdivisions. getLocation turns a caller's path of
 * names into that same comma-joined key and returns a copy of the matching list, while
 * getFullString renders the part of the path after the first element as a hyphen-joined label. A
 * path such as [全国, 河北省] feeds both: getLocation returns the 11 cities under that key, and
 * getFullString returns 河北省.
 */
package net.alvolia.meetyou.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonLocation {
    /**
     * Public and static, and nothing in this class assigns or reads it, so it holds null until
     * something assigns it.
     */
    public static StringBuilder strHistory ;
    /**
     * Lookup table keyed by a comma-joined path of names, with no spaces around the commas; each
     * value is the ordered list of children under that path. It is written only inside the static
     * initializer and afterwards only read by getLocation, which hands out copies, so the stored
     * lists keep their contents.
     */
    private static HashMap<String, ArrayList<String>> locationMap=new HashMap<String, ArrayList<String>>();

    /**
     * Public static list that the static initializer sets to a new empty ArrayList; neither method
     * in this class reads or changes it.
     */
    public static ArrayList<String> keysHistory;

    static{
        //总的地址
        ArrayList<String> area=new ArrayList<String>();
        // Insertion order is the order callers get back, because getLocation copies the ArrayList
        // as is. Each name here also appears verbatim after 全国, in a child key below. Names such
        // as 内蒙古, 广西, 西藏, 宁夏, 新疆, 香港 and 澳门 carry no 省 suffix, and their child keys match that
        // spelling exactly, so a name picked from this list always resolves.
        area.add("北京市");
        area.add("天津市");
        area.add("上海市");
        area.add("重庆市");
        area.add("河北省");
        area.add("山西省");
        area.add("内蒙古");
        area.add("辽宁省");
        area.add("吉林省");
        area.add("黑龙江省");
        area.add("江苏省");
        area.add("浙江省");
        area.add("安徽省");
        area.add("福建省");
        area.add("江西省");
        area.add("山东省");
        area.add("河南省");
        area.add("湖北省");
        area.add("湖南省");
        area.add("广东省");
        area.add("广西");
        area.add("海南省");
        area.add("四川省");
        area.add("贵州省");
        area.add("云南省");
        area.add("西藏");
        area.add("陕西省");
        area.add("甘肃省");
        area.add("青海省");
        area.add("宁夏");
        area.add("新疆");
        area.add("香港");
        area.add("澳门");
        area.add("台湾省");
        // Root entry: a path with the single element 全国 produces exactly this key, so getLocation
        // on that path returns a copy of these 34 names.
        locationMap.put("全国", area);

        //北京
        ArrayList<String> countyBJ=new ArrayList<String>();
        countyBJ.add("东城区");
        countyBJ.add("西城区");
        countyBJ.add("崇文区");
        countyBJ.add("宣武区");
        countyBJ.add("朝阳区");
        countyBJ.add("丰台区");
        countyBJ.add("石景山区");
        countyBJ.add("海淀区");
        countyBJ.add("门头沟区");
        countyBJ.add("房山区");
        countyBJ.add("通州区");
        countyBJ.add("顺义区");
        countyBJ.add("昌平区");
        countyBJ.add("大兴区");
        countyBJ.add("怀柔区");
        countyBJ.add("平谷区");
        countyBJ.add("密云县");
        countyBJ.add("延庆县");
        countyBJ.add("延庆镇");

        // The key is the root and the region joined by one comma, which is exactly what
        // getLocation builds from [全国, 北京市]: it appends "全国," and "北京市,", cuts the trailing comma,
        // and gets these 19 entries.
        locationMap.put("全国,北京市", countyBJ);

        //天津
        ArrayList<String> countyTJ=new ArrayList<String>();
        countyTJ.add("和平区");
        countyTJ.add("河东区");
        countyTJ.add("河西区");
        countyTJ.add("南开区");
        countyTJ.add("河北区");
        countyTJ.add("红桥区");
        countyTJ.add("塘沽区");
        countyTJ.add("汉沽区");
        countyTJ.add("大港区");
        countyTJ.add("东丽区");
        countyTJ.add("西青区");
        countyTJ.add("津南区");
        countyTJ.add("北辰区");
        countyTJ.add("武清区");
        countyTJ.add("宝坻区");
        countyTJ.add("蓟县");
        countyTJ.add("宁河县");
        countyTJ.add("芦台镇");
        countyTJ.add("静海县");
        countyTJ.add("静海镇");

        locationMap.put("全国,天津市", countyTJ);

        //上海
        ArrayList<String> countySH=new ArrayList<String>();
        countySH.add("黄浦区");
        countySH.add("卢湾区");
        countySH.add("徐汇区");
        countySH.add("长宁区");
        countySH.add("静安区");
        countySH.add("普陀区");
        countySH.add("闸北区");
        countySH.add("虹口区");
        countySH.add("杨浦区");
        countySH.add("闵行区");
        countySH.add("宝山区");
        countySH.add("嘉定区");
        countySH.add("浦东新区");
        countySH.add("金山区");
        countySH.add("松江区");
        countySH.add("青浦区");
        countySH.add("南汇区");
        countySH.add("奉贤区");
        countySH.add("崇明县");
        countySH.add("城桥镇");

        locationMap.put("全国,上海市", countySH);

        //重庆
        ArrayList<String> countyCQ=new ArrayList<String>();
        countyCQ.add("渝中区");
        countyCQ.add("大渡口区");
        countyCQ.add("江北区");
        countyCQ.add("沙坪坝区");
        countyCQ.add("九龙坡区");
        countyCQ.add("南岸区");
        countyCQ.add("北碚区");
        countyCQ.add("万盛区");
        countyCQ.add("双桥区");
        countyCQ.add("渝北区");
        countyCQ.add("巴南区");
        countyCQ.add("万州区");
        countyCQ.add("涪陵区");
        countyCQ.add("黔江区");
        countyCQ.add("长寿区");
        countyCQ.add("合川市");
        countyCQ.add("永川区市");
        countyCQ.add("江津市");
        countyCQ.add("南川市");
        countyCQ.add("綦江县");
        countyCQ.add("潼南县");
        countyCQ.add("铜梁县");
        countyCQ.add("大足县");
        countyCQ.add("荣昌县");
        countyCQ.add("璧山县");
        countyCQ.add("垫江县");
        countyCQ.add("武隆县");
        countyCQ.add("丰都县");
        countyCQ.add("城口县");
        countyCQ.add("梁平县");
        countyCQ.add("开县");
        countyCQ.add("巫溪县");
        countyCQ.add("巫山县");
        countyCQ.add("奉节县");
        countyCQ.add("云阳县");
        countyCQ.add("忠县");
        countyCQ.add("石柱土家族自治县");
        countyCQ.add("彭水苗族土家族自治县");
        countyCQ.add("酉阳土家族苗族自治县");
        countyCQ.add("秀山土家族苗族自治县");

        // Lists are plain flat ArrayLists of names, and entries under a region get no key of their
        // own. A three-element path such as [全国, 重庆市, 渝中区] therefore finds nothing, and
        // getLocation returns null.
        locationMap.put("全国,重庆市", countyCQ);

        //河北省
        ArrayList<String> countyHB=new ArrayList<String>();
        countyHB.add("石家庄市");
        countyHB.add("张家口市");
        countyHB.add("承德市");
        countyHB.add("秦皇岛市");
        countyHB.add("唐山市");
        countyHB.add("廊坊市");
        countyHB.add("保定市");
        countyHB.add("衡水市");
        countyHB.add("沧州市");
        countyHB.add("邢台市");
        countyHB.add("邯郸市");

        locationMap.put("全国,河北省", countyHB);

        //山西省
        ArrayList<String> countySX=new ArrayList<String>();
        countySX.add("太原市");
        countySX.add("朔州市");
        countySX.add("大同市");
        countySX.add("阳泉市");
        countySX.add("长治市");
        countySX.add("晋城市");
        countySX.add("忻州市");
        countySX.add("晋中市");
        countySX.add("临汾市");
        countySX.add("吕梁市");
        countySX.add("运城市");

        locationMap.put("全国,山西省", countySX);

        //内蒙古
        ArrayList<String> countyNMG=new ArrayList<String>();
        countyNMG.add("呼和浩特市");
        countyNMG.add("包头市");
        countyNMG.add("乌海市");
        countyNMG.add("赤峰市");
        countyNMG.add("通辽市");
        countyNMG.add("呼伦贝尔市");
        countyNMG.add("鄂尔多斯市");
        countyNMG.add("乌兰察布市");
        countyNMG.add("巴彦淖尔市");
        countyNMG.add("兴安盟");
        countyNMG.add("锡林郭勒盟");
        countyNMG.add("阿拉善盟");

        // The key uses 内蒙古 without a suffix, matching the root list entry character for character;
        // adding 自治区 or 省 on either side alone would make the lookup from the root list return
        // null.
        locationMap.put("全国,内蒙古", countyNMG);

        //辽宁
        ArrayList<String> countyLN=new ArrayList<String>();
        countyLN.add("沈阳市");
        countyLN.add("朝阳市");
        countyLN.add("阜新市");
        countyLN.add("铁岭市");
        countyLN.add("抚顺市");
        countyLN.add("本溪市");
        countyLN.add("辽阳市");
        countyLN.add("鞍山市");
        countyLN.add("丹东市");
        countyLN.add("大连市");
        countyLN.add("营口市");
        countyLN.add("盘锦市");
        countyLN.add("锦州市");
        countyLN.add("葫芦岛市");

        locationMap.put("全国,辽宁省", countyLN);


        //吉林省
        ArrayList<String> countyJL=new ArrayList<String>();
        countyJL.add("长春市");
        countyJL.add("白城市");
        countyJL.add("松原市");
        countyJL.add("吉林市");
        countyJL.add("四平市");
        countyJL.add("辽源市");
        countyJL.add("通化市");
        countyJL.add("白山市");
        countyJL.add("延边州");

        locationMap.put("全国,吉林省", countyJL);

        //黑龙江
        ArrayList<String> countyHLJ=new ArrayList<String>();
        countyHLJ.add("哈尔滨市");
        countyHLJ.add("齐齐哈尔市");
        countyHLJ.add("七台河市");
        countyHLJ.add("黑河市");
        countyHLJ.add("大庆市");
        countyHLJ.add("鹤岗市");
        countyHLJ.add("伊春市");
        countyHLJ.add("佳木斯市");
        countyHLJ.add("双鸭山市");
        countyHLJ.add("鸡西市");
        countyHLJ.add("牡丹江市");
        countyHLJ.add("绥化市");
        countyHLJ.add("大兴安岭地区");

        locationMap.put("全国,黑龙江省", countyHLJ);

        //江苏
        ArrayList<String> countyJS=new ArrayList<String>();
        countyJS.add("南京市");
        countyJS.add("徐州市");
        countyJS.add("连云港市");
        countyJS.add("宿迁市");
        countyJS.add("淮安市");
        countyJS.add("盐城市");
        countyJS.add("扬州市");
        countyJS.add("泰州市");
        countyJS.add("南通市");
        countyJS.add("镇江市");
        countyJS.add("常州市");
        countyJS.add("无锡市");
        countyJS.add("苏州市");


        locationMap.put("全国,江苏省", countyJS);

        //浙江
        ArrayList<String> countyZJ=new ArrayList<String>();
        countyZJ.add("杭州市");
        countyZJ.add("湖州市");
        countyZJ.add("嘉兴市");
        countyZJ.add("舟山市");
        countyZJ.add("宁波市");
        countyZJ.add("绍兴市");
        countyZJ.add("衢州市");
        countyZJ.add("金华市");
        countyZJ.add("台州市");
        countyZJ.add("温州市");
        countyZJ.add("丽水市");
        locationMap.put("全国,浙江省", countyZJ);

        //安徽
        ArrayList<String> countyAH=new ArrayList<String>();
        countyAH.add("合肥市");
        countyAH.add("宿州市");
        countyAH.add("淮北市");
        countyAH.add("亳州市");
        countyAH.add("阜阳市");
        countyAH.add("蚌埠市");
        countyAH.add("淮南市");
        countyAH.add("滁州市");
        countyAH.add("马鞍山市");
        countyAH.add("芜湖市");
        countyAH.add("铜陵市");
        countyAH.add("安庆市");
        countyAH.add("黄山市");
        countyAH.add("六安市");
        countyAH.add("巢湖市");
        countyAH.add("池州市");
        countyAH.add("宣城市");
        locationMap.put("全国,安徽省", countyAH);

        //福建
        ArrayList<String> countyFJ=new ArrayList<String>();
        countyFJ.add("福州市");
        countyFJ.add("南平市");
        countyFJ.add("莆田市");
        countyFJ.add("三明市");
        countyFJ.add("泉州市");
        countyFJ.add("厦门市");
        countyFJ.add("漳州市");
        countyFJ.add("龙岩市");
        countyFJ.add("宁德市");

        locationMap.put("全国,福建省", countyFJ);

        //江西
        ArrayList<String> countyJX=new ArrayList<String>();
        countyJX.add("南昌市");
        countyJX.add("九江市");
        countyJX.add("景德镇市");
        countyJX.add("鹰潭市");
        countyJX.add("新余市");
        countyJX.add("萍乡市");
        countyJX.add("赣州市");
        countyJX.add("上饶市");
        countyJX.add("抚州市");
        countyJX.add("宜春市");
        countyJX.add("吉安市");

        locationMap.put("全国,江西省", countyJX);

        //山东
        ArrayList<String> countySD=new ArrayList<String>();
        countySD.add("济南市");
        countySD.add("青岛市");
        countySD.add("聊城市");
        countySD.add("德州市");
        countySD.add("东营市");
        countySD.add("淄博市");
        countySD.add("潍坊市");
        countySD.add("烟台市");
        countySD.add("威海市");
        countySD.add("日照市");
        countySD.add("临沂市");
        countySD.add("枣庄市");
        countySD.add("济宁市");
        countySD.add("泰安市");
        countySD.add("莱芜市");
        countySD.add("滨州市");
        countySD.add("菏泽市");

        locationMap.put("全国,山东省", countySD);

        //河南
        ArrayList<String> countyHN=new ArrayList<String>();
        countyHN.add("郑州市");
        countyHN.add("开封市");
        countyHN.add("三门峡市");
        countyHN.add("洛阳市");
        countyHN.add("焦作市");
        countyHN.add("新乡市");
        countyHN.add("鹤壁市");
        countyHN.add("安阳市");
        countyHN.add("濮阳市");
        countyHN.add("商丘市");
        countyHN.add("许昌市");
        countyHN.add("漯河市");
        countyHN.add("平顶山市");
        countyHN.add("南阳市");
        countyHN.add("信阳市");
        countyHN.add("周口市");
        countyHN.add("驻马店市");
        countyHN.add("济源市");

        locationMap.put("全国,河南省", countyHN);

        //湖北
        ArrayList<String> countyHB2=new ArrayList<String>();
        countyHB2.add("武汉市");
        countyHB2.add("十堰市");
        countyHB2.add("襄樊市");
        countyHB2.add("荆门市");
        countyHB2.add("孝感市");
        countyHB2.add("黄冈市");
        countyHB2.add("鄂州市");
        countyHB2.add("黄石市");
        countyHB2.add("咸宁市");
        countyHB2.add("荆州市");
        countyHB2.add("宜昌市");
        countyHB2.add("随州市");
        countyHB2.add("仙桃市");
        countyHB2.add("天门市");
        countyHB2.add("潜江市");
        countyHB2.add("神农架林区");
        countyHB2.add("松柏镇");
        countyHB2.add("恩施州");
        locationMap.put("全国,湖北省", countyHB2);

        //湖南
        ArrayList<String> countyHN2=new ArrayList<String>();
        countyHN2.add("长沙市");
        countyHN2.add("张家界市");
        countyHN2.add("常德市");
        countyHN2.add("益阳市");
        countyHN2.add("岳阳市");
        countyHN2.add("株洲市");
        countyHN2.add("湘潭市");
        countyHN2.add("衡阳市");
        countyHN2.add("郴州市");
        countyHN2.add("永州市");
        countyHN2.add("邵阳市");
        countyHN2.add("怀化市");
        countyHN2.add("娄底市");
        countyHN2.add("湘西州");
        locationMap.put("全国,湖南省", countyHN2);

        //广东
        ArrayList<String> countyGD=new ArrayList<String>();
        countyGD.add("广州市");
        countyGD.add("深圳市");
        countyGD.add("清远市");
        countyGD.add("韶关市");
        countyGD.add("河源市");
        countyGD.add("梅州市");
        countyGD.add("潮州市");
        countyGD.add("汕头市");
        countyGD.add("揭阳市");
        countyGD.add("汕尾市");
        countyGD.add("惠州市");
        countyGD.add("东莞市");
        countyGD.add("珠海市");
        countyGD.add("中山市");
        countyGD.add("江门市");
        countyGD.add("佛山市");
        countyGD.add("肇庆市");
        countyGD.add("云浮市");
        countyGD.add("阳江市");
        countyGD.add("茂名市");
        countyGD.add("湛江市");
        locationMap.put("全国,广东省", countyGD);

        //广西
        ArrayList<String> countyGX=new ArrayList<String>();
        countyGX.add("南宁市");
        countyGX.add("桂林市");
        countyGX.add("柳州市");
        countyGX.add("梧州市");
        countyGX.add("贵港市");
        countyGX.add("玉林市");
        countyGX.add("钦州市");
        countyGX.add("北海市");
        countyGX.add("防城港市");
        countyGX.add("崇左市");
        countyGX.add("百色市");
        countyGX.add("河池市");
        countyGX.add("来宾市");
        countyGX.add("贺州市");
        locationMap.put("全国,广西", countyGX);

        //海南
        ArrayList<String> countyHN3=new ArrayList<String>();
        countyHN3.add("海口市");
        countyHN3.add("三亚市");
        countyHN3.add("文昌市");
        countyHN3.add("琼海市");
        countyHN3.add("万宁市");
        countyHN3.add("五指山市");
        countyHN3.add("东方市");
        countyHN3.add("儋州市");
        countyHN3.add("临高县");
        countyHN3.add("临城镇");
        countyHN3.add("澄迈县");
        countyHN3.add("金江镇");
        countyHN3.add("定安县");
        countyHN3.add("定城镇");
        countyHN3.add("屯昌县");
        countyHN3.add("屯城镇");
        countyHN3.add("昌江黎族自治县");
        countyHN3.add("石碌镇");
        countyHN3.add("白沙黎族自治县");
        countyHN3.add("牙叉镇");
        countyHN3.add("琼中黎族苗族自治县");
        countyHN3.add("营根镇");
        countyHN3.add("陵水黎族自治县");
        countyHN3.add("椰林镇");
        countyHN3.add("保亭黎族苗族自治县");
        countyHN3.add("保城镇");
        countyHN3.add("乐东黎族自治县");
        countyHN3.add("抱由镇");
        // County and town names sit side by side in this one flat list of 28 entries. The map
        // keeps no pairing between them, so each comes back as a separate choice, in this order.
        locationMap.put("全国,海南省", countyHN3);

        //四川
        ArrayList<String> countySC=new ArrayList<String>();
        countySC.add("成都市");
        countySC.add("广元市");
        countySC.add("绵阳市");
        countySC.add("德阳市");
        countySC.add("南充市");
        countySC.add("广安市");
        countySC.add("遂宁市");
        countySC.add("内江市");
        countySC.add("乐山市");
        countySC.add("自贡市");
        countySC.add("泸州市");
        countySC.add("宜宾市");
        countySC.add("攀枝花市");
        countySC.add("巴中市");
        countySC.add("达州市");
        countySC.add("资阳市");
        countySC.add("眉山市");
        countySC.add("雅安市");
        countySC.add("阿坝州");
        countySC.add("甘孜州");
        countySC.add("凉山州");

        locationMap.put("全国,四川省", countySC);

        //贵州
        ArrayList<String> countyGZ=new ArrayList<String>();
        countyGZ.add("贵阳市");
        countyGZ.add("六盘水市");
        countyGZ.add("遵义市");
        countyGZ.add("安顺市");
        countyGZ.add("毕节地区");
        countyGZ.add("铜仁地区");
        countyGZ.add("黔东南州");
        countyGZ.add("黔南州");
        countyGZ.add("黔西南州");

        locationMap.put("全国,贵州省", countyGZ);

        //云南
        ArrayList<String> countyYN=new ArrayList<String>();
        countyYN.add("昆明市");
        countyYN.add("曲靖市");
        countyYN.add("玉溪市");
        countyYN.add("保山市");
        countyYN.add("昭通市");
        countyYN.add("丽江市");
        countyYN.add("思茅市");
        countyYN.add("临沧市");
        countyYN.add("德宏州");
        countyYN.add("怒江州");
        countyYN.add("迪庆州");
        countyYN.add("大理州");
        countyYN.add("楚雄州");
        countyYN.add("红河州");
        countyYN.add("文山州");
        countyYN.add("西双版纳州");

        locationMap.put("全国,云南省", countyYN);

        //西藏
        ArrayList<String> countyXZ=new ArrayList<String>();
        countyXZ.add("拉萨市");
        countyXZ.add("那曲地区");
        countyXZ.add("昌都地区");
        countyXZ.add("林芝地区");
        countyXZ.add("山南地区");
        countyXZ.add("日喀则地区");
        countyXZ.add("阿里地区");

        locationMap.put("全国,西藏", countyXZ);

        //陕西
        ArrayList<String> countySX2=new ArrayList<String>();
        countySX2.add("西安市");
        countySX2.add("延安市");
        countySX2.add("铜川市");
        countySX2.add("渭南市");
        countySX2.add("咸阳市");
        countySX2.add("宝鸡市");
        countySX2.add("汉中市");
        countySX2.add("榆林市");
        countySX2.add("安康市");
        countySX2.add("商洛市");

        locationMap.put("全国,陕西省", countySX2);

        //甘肃
        ArrayList<String> countyGS=new ArrayList<String>();
        countyGS.add("兰州市");
        countyGS.add("嘉峪关市");
        countyGS.add("白银市");
        countyGS.add("天水市");
        countyGS.add("武威市");
        countyGS.add("酒泉市");
        countyGS.add("张掖市");
        countyGS.add("庆阳市");
        countyGS.add("平凉市");
        countyGS.add("定西市");
        countyGS.add("陇南市");
        countyGS.add("临夏州");
        countyGS.add("甘南州");

        locationMap.put("全国,甘肃省", countyGS);

        //青海
        ArrayList<String> countyQH=new ArrayList<String>();
        countyQH.add("西宁市");
        countyQH.add("海东地区");
        countyQH.add("海北州");
        countyQH.add("海南州");
        countyQH.add("黄南州");
        countyQH.add("果洛州");
        countyQH.add("玉树州");
        countyQH.add("海西州");

        locationMap.put("全国,青海省", countyQH);

        //宁夏
        ArrayList<String> countyNX=new ArrayList<String>();
        countyNX.add("银川市");
        countyNX.add("石嘴山市");
        countyNX.add("吴忠市");
        countyNX.add("固原市");
        countyNX.add("中卫市");

        locationMap.put("全国,宁夏", countyNX);

        //新疆
        ArrayList<String> countyXJ=new ArrayList<String>();
        countyXJ.add("乌鲁木齐市");
        countyXJ.add("克拉玛依市");
        countyXJ.add("石河子市");
        countyXJ.add("阿拉尔市");
        countyXJ.add("图木舒克市");
        countyXJ.add("五家渠市");
        countyXJ.add("喀什地区");
        countyXJ.add("阿克苏地区");
        countyXJ.add("和田地区");
        countyXJ.add("吐鲁番地区");
        countyXJ.add("哈密地区");
        countyXJ.add("克孜勒苏柯州");
        countyXJ.add("博尔塔拉州");
        countyXJ.add("昌吉州");
        countyXJ.add("巴音郭楞州");
        countyXJ.add("伊犁州");
        countyXJ.add("塔城地区");
        countyXJ.add("阿勒泰地区");


        locationMap.put("全国,新疆", countyXJ);

        //香港
        ArrayList<String> countyHONGKONG=new ArrayList<String>();
        countyHONGKONG.add("香港特别行政区");

        // Hong Kong and Macau each map to a one-element list, so a lookup under either still
        // returns a non-null list of size one.
        locationMap.put("全国,香港", countyHONGKONG);

        //澳门
        ArrayList<String> countyMC=new ArrayList<String>();
        countyMC.add("澳门特别行政区");

        locationMap.put("全国,澳门", countyMC);

        //台湾
        ArrayList<String> countyTW=new ArrayList<String>();
        countyTW.add("台北");
        countyTW.add("高雄");
        countyTW.add("台中");
        countyTW.add("花莲");
        countyTW.add("基隆");
        countyTW.add("嘉义");
        countyTW.add("金门");
        countyTW.add("连江");
        countyTW.add("苗栗");
        countyTW.add("南投");
        countyTW.add("澎湖");
        countyTW.add("屏东");
        countyTW.add("台东");
        countyTW.add("台南");
        countyTW.add("桃园");
        countyTW.add("新竹");
        countyTW.add("宜兰");
        countyTW.add("云林");
        countyTW.add("彰化");
        // Last region entry; after this put the map holds 35 keys, the root plus one for each of
        // the 34 top-level regions.
        locationMap.put("全国,台湾省", countyTW);
        // Assigned as the final step of class initialization. Java runs this whole static block
        // once, before other code can use the class's statics, so keysHistory is already an empty
        // non-null list and locationMap is fully built by the first call to either method.
        keysHistory=new ArrayList<>();
    }

    //地址规则，直接使用字符串定义，以逗号来分隔
    public static ArrayList<String> getLocation(ArrayList<String> keys){
        // Builds the lookup key by appending each path element followed by a comma, then dropping
        // the final comma, so [全国, 广东省] becomes 全国,广东省 and finds 21 cities. An empty keys list
        // leaves the builder empty, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException. A null list throws NullPointerException in the loop. A
        // null element is appended as the text null, which matches no key.
        StringBuilder key=new StringBuilder();
        for(String in:keys){
            key.append(in);
            key.append(",");
        }
        // HashMap.get compares whole strings, so a path must match the stored names exactly; an
        // extra space, a missing 省 or a different separator yields null.
        ArrayList<String> list=locationMap.get(key.substring(0, key.length()-1));
        if (list!=null) {
            // Returns a new ArrayList holding the same String elements, a shallow copy made by
            // ArrayList.clone, so callers can add, remove or reorder without altering the table.
            // The cast is needed because clone is declared to return Object.
            return (ArrayList<String>) list.clone();
        }
        else{
            // Unknown paths, including any path below the second level, come back as null rather
            // than as an empty list, so callers must null-check before iterating.
            return null;
        }
    }

    /**
     * Formats a selected path as a readable label by skipping element 0 and joining the remaining
     * names with hyphens. For example, [全国, 河北省, 石家庄市] yields 河北省-石家庄市 and [全国, 北京市] yields 北京市.
     * It never consults locationMap, so it accepts any names, including ones getLocation would not
     * find.
     */
    public static String getFullString(ArrayList<String> keys){
        String back=null;
        // With zero or one element there is nothing after the first to join, so the method returns
        // null instead of an empty string. A null keys list throws NullPointerException here.
        if (keys.size()>1) {
            StringBuilder key=new StringBuilder();
            // The index starts at 1 to leave out the first element, which in paths accepted by
            // getLocation is the root 全国.
            for (int i=1;i<keys.size();i++) {
                String in=keys.get(i);
                key.append(in);
                key.append("-");
            }
            // Each loop pass appends at least the hyphen, so the builder is non-empty here, and
            // dropping its last character removes only the trailing separator; a null element
            // shows up as the text null.
            back=key.substring(0, key.length()-1);
        }
        return back;
    }
}
