/*
 * Downloads the resource label tree and caches, in static collections, its top-level labels and
 * each label's sub-labels keyed by id. initialize blocks the calling thread on the HTTP call, and
 * the getters return the live collections.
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

public class CommonResource {
    private static HashMap<Integer,ArrayList<TiLabelInfo>> subResourceMap = new HashMap<>();
    private static ArrayList<TiLabelInfo> resources = new ArrayList<>();
    public static void initialize(){
        // Cleared before the request, so a failed download leaves both empty.
        resources.clear();
        subResourceMap.clear();
        OkHttpClient httpClient = new OkHttpClient();
        Request req = new Request.Builder().url(Consts.PREFIX_FILES_URL + "/resource.txt").build();
        try {
            Response response = httpClient.newCall(req).execute();
            if(response.isSuccessful()){
                byte[] bytes = TiHelperHex.getBytes(response.body().string());
                TiLabelInfo info = TiObjectConverter.getObject(TiLabelInfo.class,bytes);
                // Top-level labels keep response order. getResource(id) returns null for ids not
                // present, and also for labels without sub-labels.
                for (TiLabelInfo resource:info.subLabels){
                    subResourceMap.put(resource.labelId,resource.subLabels);
                    resources.add(resource);
                }
            }
            response.body().close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static ArrayList<TiLabelInfo> getResource() {
        return resources;
    }
    public static ArrayList<TiLabelInfo> getResource(Integer id){
        return subResourceMap.get(id);
    }
}
