/*
 * Downloads the industry label tree from the files server and caches it in static collections: the
 * top-level industries, each industry's sub-labels keyed by its id, and every label of both levels
 * keyed by id. initialize blocks the calling thread on a synchronous HTTP call, and the getters
 * return data only after it succeeds. It clears the caches first, so after a failed download they
 * stay empty. The getters return the live collections, not copies.
 */
package net.alvolia.meetyou.utils;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommonIndustry {
    private static HashMap<Integer,ArrayList<TiLabelInfo>> subIndustryMap = new HashMap<>();
    private static HashMap<Integer,TiLabelInfo> labelById = new HashMap<>();
    private static ArrayList<TiLabelInfo> industries = new ArrayList<>();
    public static void initialize(){
        industries.clear();
        labelById.clear();
        subIndustryMap.clear();
        OkHttpClient httpClient = new OkHttpClient();
        Request req = new Request.Builder().url(Consts.PREFIX_FILES_URL+ "/industry.txt").build();
        try {
            Response response = httpClient.newCall(req).execute();
            if(response.isSuccessful()){
                // The body is hex text. It is turned into bytes and then deserialized into one
                // root label whose subLabels are the industries.
                byte[] bytes = TiHelperHex.getBytes(response.body().string());
                TiLabelInfo info = TiObjectConverter.getObject(TiLabelInfo.class,bytes);
                if(info.subLabels!=null) {
                    for (TiLabelInfo industry : info.subLabels) {
                        if (industry.subLabels != null) {
                            for (TiLabelInfo subLabel : industry.subLabels) {
                                // Sub-labels go into labelById first. An industry whose id equals
                                // one of its sub-label ids then overwrites that entry.
                                labelById.put(subLabel.labelId, subLabel);
                            }
                        }
                        // An industry with no sub-labels maps to null, so getIndustry(id) returns
                        // null both for it and for unknown ids.
                        subIndustryMap.put(industry.labelId,industry.subLabels);
                        labelById.put(industry.labelId,industry);
                        industries.add(industry);
                    }
                }
            }
            response.body().close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static ArrayList<TiLabelInfo> getIndustry() {
        return industries;
    }
    public static ArrayList<TiLabelInfo> getIndustry(Integer id){
        return subIndustryMap.get(id);
    }
    public static TiLabelInfo get(Integer id){
        return labelById.get(id);
    }
}
