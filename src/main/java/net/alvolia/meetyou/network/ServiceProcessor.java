/*
 * Sends service requests to a server through TiBroadcast and hands each result back through a
 * TiCallback. Every static method follows the same sequence: build a TiRequest with an event code
 * and headers, create a TiBroadcast from it, register a TiBroadcastEvent, then call sendRequest.
 * The answer arrives later in responseReceived or timeOut. Listing methods collect objects from
 * Pending responses and deliver the collection when OK arrives. User-search methods resolve ids
 * through TiUserInfoMap and use an AtomicInteger to wait for pending reloads before calling back.
 * The only shared state is constants; each call owns its own accumulators.
 */
package net.alvolia.meetyou.network;

import android.os.Handler;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiGuildNotice;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.models.TiScoreHistoryObj;
import net.alvolia.meetyou.models.TiSearchModel;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;

public class ServiceProcessor {
	/**
	 * Event codes passed to TiRequest.setEvent; the other requests in this class take their codes
	 * from TiBroadcast constants or a literal.
	 */
	public static final int SERVICE_GET_GUILD_MEMBERS = 128;
	public static final int RECV_ADD_CONTACT = 1;
	public static final int RECV_ACCEPT_CONTACT = 2;
	public static final int RECV_REJECT_CONTACT = 3;
	public static final int SEND_ADD_CONTACT = 97;
	public static final int SEND_ACCEPT_CONTACT = 98;
	public static final int SEND_REJECT_CONTACT = 99;
	public static final int SEND_DELETE_CONTACT = 100;
	public static final int SEND_BLOCK_CONTACT = 101;
	public static final int SEND_DELETE_REQUEST = 111;
	
	/**
	 * Sends a contact request with msg as the body. The user object goes in a header of type 10
	 * and the user id in the Key header. A result toast is posted through handler, and callback
	 * receives true only when the response code is OK.
	 */
	public static void addContact(TiUserInfo userInfo, final String msg, final TiCallback<Boolean> callback, final Handler handler)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SEND_ADD_CONTACT);
		svc.addHeader(userInfo, (byte) 10);
		svc.addHeader(TiHeaderType.Key, userInfo.userId);
		svc.setBody(msg);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{
				
				// Toasts go through handler.post so they run on the handler's looper thread rather
				// than on the thread delivering the response.
				if (rsp.getResponseCode() == TiResponseCode.OK)
				{
					handler.post(new Runnable()
					{						
						@Override
						public void run() {
							HuiyouApplication.getInstance().shortToast("申请已发出");
						}
					});
					
				}
				else
				{
					handler.post(new Runnable()
					{						
						@Override
						public void run() {
							HuiyouApplication.getInstance().shortToast("添加联系人申请失败");
						}
					});
				}
				
				// The callback runs directly on the response thread, not through handler, so it
				// can run before the posted toast is shown.
				callback.process(rsp.getResponseCode() == TiResponseCode.OK);
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{
				// A timeout shows its own toast and reports false, so the caller gets exactly one
				// callback per request.
				handler.post(new Runnable()
				{						
					@Override
					public void run() {
						HuiyouApplication.getInstance().shortToast("添加联系人申请超时");
					}
				});
				callback.process(false);
			}
		});
		broadcast.sendRequest();
	}
	
	/**
	 * Same request as the overload above, but with an empty body and no toasts; only the callback
	 * reports the outcome.
	 */
	public static void addContact(TiUserInfo userInfo, final TiCallback<Boolean> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SEND_ADD_CONTACT);
		svc.addHeader(userInfo, (byte) 10);
		svc.addHeader(TiHeaderType.Key, userInfo.userId);
		svc.setBody("");
		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{

				callback.process(rsp.getResponseCode() == TiResponseCode.OK);
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{
				callback.process(false);
			}
		});
		broadcast.sendRequest();
	}
	
	/**
	 * Accepts a contact request. It carries the same headers as addContact plus indexId in the
	 * Index header, and posts a toast through handler before calling back.
	 */
	public static void acceptContact(TiUserInfo userInfo, long indexId,
									 final TiCallback<Boolean> callback,
									 final Handler handler)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SEND_ACCEPT_CONTACT);
		svc.addHeader(userInfo, (byte) 10);
		svc.addHeader(TiHeaderType.Key, userInfo.userId);
		svc.addHeader(TiHeaderType.Index, indexId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{
				// Computed once into a final local so the Runnable posted below can capture it and
				// match the value given to callback.
				final boolean result = rsp.getResponseCode() == TiResponseCode.OK;
				handler.post(new Runnable()
				{						
					@Override
					public void run() {
						if (result)
						{
							HuiyouApplication.getInstance().shortToast("添加联系人成功");
						}
						else
						{
							// Every non-OK code produces this same message, whatever the server's
							// reason was.
							HuiyouApplication.getInstance().shortToast("添加请求已过期，接受请求失败");
						}						
					}
				});
				callback.process(result);
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{
				handler.post(new Runnable()
				{						
					@Override
					public void run() {
						HuiyouApplication.getInstance().shortToast("同意添加联系人失败，发送请求超时");
					}
				});
				callback.process(false);
			}
		});
		broadcast.sendRequest();
	}
	
	/**
	 * Rejects a contact request identified by the user's headers and indexId. The callback gets
	 * true only on OK and false on any other code or on timeout.
	 */
	public static void rejectContact(TiUserInfo userInfo, long indexId, final TiCallback<Boolean> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SEND_REJECT_CONTACT);
		svc.addHeader(userInfo, (byte) 10);
		svc.addHeader(TiHeaderType.Key, userInfo.userId);
		svc.addHeader(TiHeaderType.Index, indexId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{

				callback.process(rsp.getResponseCode() == TiResponseCode.OK);
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{
				callback.process(false);
			}
		});
		broadcast.sendRequest();
	}
	
	/**
	 * Deletes a contact. It sends the user object and id, and reports true only on OK.
	 */
	public static void deleteContact(TiUserInfo userInfo, final TiCallback<Boolean> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SEND_DELETE_CONTACT);
		svc.addHeader(userInfo, (byte) 10);
		svc.addHeader(TiHeaderType.Key, userInfo.userId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{

				callback.process(rsp.getResponseCode() == TiResponseCode.OK);				
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{

				callback.process(false);
			}
		});
		broadcast.sendRequest();
	}
	
	/**
	 * Blocks a contact, using the same header layout and true-only-on-OK reporting as
	 * deleteContact.
	 */
	public static void blockContact(TiUserInfo userInfo, final TiCallback<Boolean> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SEND_BLOCK_CONTACT);
		svc.addHeader(userInfo, (byte) 10);
		svc.addHeader(TiHeaderType.Key, userInfo.userId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{
				callback.process(rsp.getResponseCode() == TiResponseCode.OK);				
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{

				callback.process(false);
			}
		});
		broadcast.sendRequest();	
	}
	
	/**
	 * Takes a bare userId, so only the Key header is sent and no user object is attached.
	 */
	public static void deleteRequest(long userId, final TiCallback<Boolean> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SEND_DELETE_REQUEST);
		svc.addHeader(TiHeaderType.Key, userId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{
				callback.process(rsp.getResponseCode() == TiResponseCode.OK);
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{
				callback.process(false);
			}
		});
		broadcast.sendRequest();
	}
	
	/**
	 * Fetches the members of guildId, which is sent as header type 9. Members may be spread over
	 * several Pending responses; each header of type 10 in those responses is decoded into a
	 * TiUserInfo.
	 */
	public static void getGuildMembers(long guildId, final TiCallback<ArrayList<TiUserInfo>> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(SERVICE_GET_GUILD_MEMBERS);
		
		svc.addHeader((byte)9, guildId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		// The accumulator is created per call and captured by the event handler, so concurrent
		// calls never mix their members.
		final ArrayList<TiUserInfo> result = new ArrayList<>();
		broadcast.setEvent(new TiBroadcastEvent()
		{
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{
				// intermediate responses carry the data, the final one completes the list
				if (rsp.getResponseCode() == TiResponseCode.Pending)
				{
					ArrayList<TiHeader> userInfos = rsp.getHeaders((byte)10);
					for (TiHeader h : userInfos)
					{
						TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, h.getValue());
						// Headers that fail to convert are skipped rather than added as null
						// entries.
						if (userInfo != null)
						{
							result.add(userInfo);
						}
					}
				}
				else if(rsp.getResponseCode() == TiResponseCode.OK)
				{
					// OK delivers whatever was collected, which can be an empty list. Any other
					// code, or a timeout, delivers null and drops the partial list.
					callback.process(result);
				}
				else
				{
					callback.process(null);
				}
			}
			
			@Override
			public void timeOut(TiBroadcast trans)
			{
				callback.process(null);
			}
		});
		broadcast.sendRequest();
	}
	
	/**
	 * Fetches one page of guilds matching searchModel. lastGuildId is the paging cursor; when it
	 * is null, the Index header gets Long.MAX_VALUE instead.
	 */
	public static void searchGuildByConditions(TiSearchModel searchModel, Long lastGuildId,
											   final TiCallback<ArrayList<TiGuildInfo>> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_SEARCH_GUILD_BY_CONDITIONS);
		if (lastGuildId == null)
		{
			svc.addHeader(TiHeaderType.Index, Long.MAX_VALUE);
		}
		else
		{
			// Unboxes the non-null cursor so the long overload of addHeader is used.
			svc.addHeader(TiHeaderType.Index, (long)lastGuildId);
		}		
		svc.addHeader(searchModel, (byte)10);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		final ArrayList<TiGuildInfo> result = new ArrayList<TiGuildInfo>();
		broadcast.setEvent(new TiBroadcastEvent()
		{
			
			@Override
			public void timeOut(TiBroadcast trans)
			{
				callback.process(null);
			}
			
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{
				if (rsp.getResponseCode() == TiResponseCode.Pending)
				{
					ArrayList<TiHeader> guildInfos = rsp.getHeaders((byte)10);
					for (TiHeader h : guildInfos)
					{
						// Converted objects are added without a null check, unlike in
						// getGuildMembers.
						result.add(TiObjectConverter.getObject(TiGuildInfo.class, h.getValue()));
					}
				}
				else if (rsp.getResponseCode() == TiResponseCode.OK)
				{
					callback.process(result);
				}
				else
				{
					callback.process(null);
				}
			}
		});
		
		broadcast.sendRequest();
	}
	
	/**
	 * Requests recommended guilds using a search model built from the logged-in user's profile.
	 * The Index header is always Long.MAX_VALUE, and the Pending/OK collection works as in
	 * searchGuildByConditions.
	 */
	public static void getRecommendGuildInfo(final TiCallback<ArrayList<TiGuildInfo>> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_GET_RECOMMEND_GUILD_INFO);
		svc.addHeader(TiHeaderType.Index, Long.MAX_VALUE);
		TiSearchModel searchModel = new TiSearchModel();
		// LoginInfo.getInstance().userInfo must be non-null here. If resident is null or empty,
		// homeTown is left untouched.
		if (LoginInfo.getInstance().userInfo.resident != null
				&& LoginInfo.getInstance().userInfo.resident.length() > 0)
		{
			searchModel.homeTown = new ArrayList<String>();
			// Splits resident on "-" into separate entries; for example, "A-B-C" becomes homeTown
			// ["A", "B", "C"].
			String[] resident = LoginInfo.getInstance().userInfo.resident.split("-");
			for (String str : resident)
			{
				searchModel.homeTown.add(str);
			}
		}
		if (LoginInfo.getInstance().userInfo.industry != null)
		{
			searchModel.industry = LoginInfo.getInstance().userInfo.industry;
		}

		svc.addHeader(searchModel, (byte)10);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		final ArrayList<TiGuildInfo> result = new ArrayList<TiGuildInfo>();
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp)
			{
				if (rsp.getResponseCode() == TiResponseCode.Pending)
				{
					ArrayList<TiHeader> objectList = rsp.getHeaders((byte) 10);
					for (TiHeader header : objectList)
					{
						TiGuildInfo guildInfo = TiObjectConverter.getObject(TiGuildInfo.class, header.getValue());
						result.add(guildInfo);
					}
				}
				else if (rsp.getResponseCode() == TiResponseCode.OK)
				{
					callback.process(result);
				}
				else
				{
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans)
			{
				callback.process(null);
			}
		});

		broadcast.sendRequest();
	}
	
	/**
	 * Fetches one resource, with resourceId in the Key header and userId in header type 9. Only a
	 * single OK response is handled; no Pending accumulation happens here.
	 */
	public static void getResourceDetail(long userId, int resourceId, final TiCallback<TiObjResource> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_GET_RESOURCE_DETAILS);
		svc.addHeader(TiHeaderType.Key, resourceId);
		svc.addHeader((byte) 9, userId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		final ArrayList<TiObjResource> result = new ArrayList<>();
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse res) {
				if (res.getResponseCode() == TiResponseCode.OK) {
					ArrayList<TiHeader> objects = res.getHeaders((byte)10);
					for (TiHeader h : objects) {
						result.add(TiObjectConverter.getObject(TiObjResource.class, h.getValue()));
					}
					// Only the first decoded object is delivered. An OK response with no type-10
					// headers yields null, the same as a failure.
					if (result.size() > 0) {
						callback.process(result.get(0));
					} else {
						callback.process(null);
					}
				} else {
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(null);
			}
		});
		broadcast.sendRequest();
	}

	/**
	 * Omits the Key header and uses the same event as getResourceDetail, and indexes every
	 * returned resource by its resId.
	 */
	public static void getResourceDetails(long userId, final TiCallback<HashMap<Integer, TiObjResource>> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_GET_RESOURCE_DETAILS);
		svc.addHeader((byte) 9, userId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		final HashMap<Integer, TiObjResource> result = new HashMap<Integer, TiObjResource>();
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				if (rsp.getResponseCode() == TiResponseCode.OK) {
					ArrayList<TiHeader> objects = rsp.getHeaders((byte)10);
					for (TiHeader h : objects) {
						TiObjResource res = TiObjectConverter.getObject(TiObjResource.class, h.getValue());
						// A resId that appears twice in the response keeps only its last object,
						// because HashMap.put replaces the earlier one.
						result.put(res.resId, res);
					}

					// An empty result is reported as null, not as an empty map.
					if (result.size() > 0) {
						callback.process(result);
					} else {
						callback.process(null);
					}
				} else {
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(null);
			}
		});
		broadcast.sendRequest();
	}


	/**
	 * Searches users by resource labels, sending each label's labelId as its own type-9 header.
	 * Found users are appended to the caller's list. The callback receives the string of the
	 * response's first type-9 header, or null on failure or timeout.
	 */
	public static void searchUserByReousrces(ArrayList<TiLabelInfo> resLabels,
	                                         final ArrayList<TiUserInfo> list,
											 final TiCallback<String> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_SEARCH_USER_BY_RESOURCES);
		for (TiLabelInfo label : resLabels)
		{
			svc.addHeader((byte)9, label.labelId);
		}

		TiBroadcast broadcast = TiBroadcast.create(svc);

		final ArrayList<TiUserInfo> needReload = new ArrayList<>();
		// starts at 1 so the callback fires only once all reloads have been issued
		final AtomicInteger reloadCount = new AtomicInteger(1);

		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				// Both OK and Processing responses carry user ids and are handled the same way
				// here.
				if (rsp.getResponseCode() == TiResponseCode.OK
						|| rsp.getResponseCode() == TiResponseCode.Processing) {
					ArrayList<TiHeader> userIds = rsp.getHeaders((byte)9);
					// The first header 9 is the search key, the rest are user ids.
					userIds.remove(0);
					for (TiHeader h : userIds) {
						long id = h.getLong();
						// TiUserInfoMap.get must return an entry for every id, since needLoad is
						// read without a null check.
						TiUserInfo userInfo = TiUserInfoMap.get(id);
						if (userInfo.needLoad) {
							needReload.add(userInfo);
							reloadCount.incrementAndGet();
						} else {
							list.add(userInfo);
						}
					}

					// Loads run asynchronously and append in completion order, so reloaded users
					// can land in list after users that were already cached and out of server
					// order.
					for (TiUserInfo info : needReload) {
						TiUserInfoMap.load(info.userId, new TiCallback<TiUserInfo>() {
							@Override
							public void process(TiUserInfo tiUserInfo) {
								list.add(tiUserInfo);
								// Example: two users need loading, so the counter goes 1 to 3; the
								// decrement below brings it to 2; each load completion decrements
								// again, and the one that reaches 0 fires the callback.
								if (reloadCount.decrementAndGet() == 0) {
									callback.process(rsp.getHeader((byte)9).getString());
								}
							}
						});
					}

					// Balances the initial 1. With no reloads the count goes from 1 to 0 here and
					// the callback fires at once; otherwise the last load completion fires it.
					if (reloadCount.decrementAndGet() == 0) {
						callback.process(rsp.getHeader((byte)9).getString());
					}
				} else {
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(null);
			}
		});

		broadcast.sendRequest();
	}

	/**
	 * Fetches page pageNum of an earlier search identified by searchKey. Every type-9 header in
	 * the reply is a user id here; none is removed first.
	 */
	public static void getMoreSearchResults(String searchKey, 
											int pageNum, 
											final ArrayList<TiUserInfo> list,
											final TiCallback<Boolean> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_GET_MORE_SEARCH_RESULT);
		svc.addHeader(TiHeaderType.Key, searchKey);
		svc.addHeader(TiHeaderType.Index, pageNum);

		TiBroadcast broadcast = TiBroadcast.create(svc);

		final ArrayList<TiUserInfo> needReload = new ArrayList<>();
		// Same completion counter as in searchUserByReousrces: it starts at 1 and fires the
		// callback when it reaches 0.
		final AtomicInteger reloadCount = new AtomicInteger(1);

		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				if (rsp.getResponseCode() == TiResponseCode.OK
						|| rsp.getResponseCode() == TiResponseCode.Processing) {
					ArrayList<TiHeader> userIds = rsp.getHeaders((byte)9);
					for (TiHeader h : userIds) {
						long id = h.getLong();
						TiUserInfo userInfo = TiUserInfoMap.get(id);
						if (userInfo.needLoad) {
							needReload.add(userInfo);
							reloadCount.incrementAndGet();
						} else {
							list.add(userInfo);
						}
					}

					for (TiUserInfo info : needReload) {
						TiUserInfoMap.load(info.userId, new TiCallback<TiUserInfo>() {
							@Override
							public void process(TiUserInfo tiUserInfo) {
								list.add(tiUserInfo);
								if (reloadCount.decrementAndGet() == 0) {
									// The Boolean passed on is true when the reply code was
									// Processing and false when it was OK. Failure and timeout
									// pass null.
									callback.process(rsp.getResponseCode() == TiResponseCode.Processing);
								}
							}
						});
					}

					if (reloadCount.decrementAndGet() == 0) {
						callback.process(rsp.getResponseCode() == TiResponseCode.Processing);
					}
				} else {
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(null);
			}
		});

		broadcast.sendRequest();
	}

	/**
	 * Searches users by conditions, using lastUpdateTime as a cursor in the Time header; null
	 * sends Long.MAX_VALUE. The callback gets the server's Time header value after all users are
	 * in list, or -1 on failure or timeout.
	 */
	public static void searchUserByConditions(TiSearchModel searchModel, 
											  Long lastUpdateTime,
											  final ArrayList<TiUserInfo> list,
											  final TiCallback<Long> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_SEARCH_USER_BY_CONDITIONS);
		if (lastUpdateTime == null) {
			svc.addHeader(TiHeaderType.Time, Long.MAX_VALUE);
		} else {
			svc.addHeader(TiHeaderType.Time, (long)lastUpdateTime);
		}
		svc.addHeader(searchModel, (byte)10);

		TiBroadcast broadcast = TiBroadcast.create(svc);
		final ArrayList<TiUserInfo> needReload = new ArrayList<>();
		final AtomicInteger reloadCount = new AtomicInteger(1);
		
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				if (rsp.getResponseCode() == TiResponseCode.OK) {
					// Read before any loads start and held in a final local, so both completion
					// paths report the same value.
					final Long serverUpdateTime = rsp.getHeader(TiHeaderType.Time).getLong();
					ArrayList<TiHeader> userIds = rsp.getHeaders((byte)9);
					for (TiHeader h : userIds) {
						long id = h.getLong();
						TiUserInfo userInfo = TiUserInfoMap.get(id);
						if (userInfo.needLoad) {
							needReload.add(userInfo);
							reloadCount.incrementAndGet();
						} else {
							list.add(userInfo);
						}
					}

					for (TiUserInfo info : needReload) {
						TiUserInfoMap.load(info.userId, new TiCallback<TiUserInfo>() {
							@Override
							public void process(TiUserInfo tiUserInfo) {
								list.add(tiUserInfo);
								if (reloadCount.decrementAndGet() == 0) {
									callback.process(serverUpdateTime);
								}
							}
						});
					}

					// Fires immediately when no user needed loading; otherwise the last load
					// completion fires instead.
					if (reloadCount.decrementAndGet() == 0) {
						callback.process(serverUpdateTime);
					}
				} else {
					callback.process(-1l);
				}
			}
			
			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(-1l);
			}
		});

		broadcast.sendRequest();
	}

	/**
	 * Uploads every resource in resDetails as its own type-10 header in one request, then reports
	 * true only on OK.
	 */
	public static void resetResourceDetails(ArrayList<TiObjResource> resDetails,
											final TiCallback<Boolean> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_RESET_RESOURCE_DETAILS);
		for (TiObjResource res : resDetails) {
			svc.addHeader(res, (byte)10);
		}

		TiBroadcast broadcast = TiBroadcast.create(svc);

		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				callback.process(rsp.getResponseCode() == TiResponseCode.OK);
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(false);
			}
		});

		broadcast.sendRequest();
	}

	/**
	 * Asks the server to create a conversation and passes the string in the reply's Key header to
	 * the callback, or null on failure or timeout.
	 */
	public static void createIVRConversation(final TiCallback<String> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_CREATE_IVR_CONVERSATION);

		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				if (rsp.getResponseCode() == TiResponseCode.OK) {
					callback.process(rsp.getHeader(TiHeaderType.Key).getString());
				} else {
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(null);
			}
		});
		broadcast.sendRequest();
	}

	/**
	 * Adds phone numbers to the conversation named by conversationKey, one type-9 header per
	 * number. On OK the callback gets the strings from the reply's type-9 headers, which may
	 * differ from the numbers sent.
	 */
	public static void addParticipantIntoConversation(String conversationKey,
													  ArrayList<String> numbers,
													  final TiCallback<ArrayList<String>> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_ADD_PARTICIPANT_INTO_CONVERSATION);
		svc.addHeader(TiHeaderType.Key, conversationKey);
		for (String number : numbers) {
			svc.addHeader((byte)9, number);
		}

		TiBroadcast broadcast = TiBroadcast.create(svc);
		final ArrayList<String> resultNumbers = new ArrayList<>();
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				if (rsp.getResponseCode() == TiResponseCode.OK) {
					ArrayList<TiHeader> tmp = rsp.getHeaders((byte)9);
					for (TiHeader h : tmp) {
						resultNumbers.add(h.getString());
					}

					callback.process(resultNumbers);
				} else {
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(null);
			}
		});
		broadcast.sendRequest();
	}

	/**
	 * Pages guild leaders from lastUserId, using Long.MAX_VALUE when it is null, and collects
	 * users from Pending responses until OK.
	 */
	public static void getGuildLeaders(Long lastUserId, final TiCallback<ArrayList<TiUserInfo>> callback)
	{
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(TiBroadcast.SERVICE_GET_GUILD_LEADERS);
		svc.addHeader(TiHeaderType.Index, lastUserId == null ? Long.MAX_VALUE : (long)lastUserId);
		TiBroadcast broadcast = TiBroadcast.create(svc);
		final ArrayList<TiUserInfo> result = new ArrayList<>();
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				if (rsp.getResponseCode() == TiResponseCode.Pending) {
					ArrayList<TiHeader> objectList = rsp.getHeaders((byte)10);
					for (TiHeader h : objectList) {
						TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, h.getValue());
						// Prefers the cached map entry when it is already loaded; otherwise keeps
						// the freshly decoded object. No load request is issued here.
						TiUserInfo info = TiUserInfoMap.get(userInfo.userId);
						if (info.needLoad) {
							result.add(userInfo);
						} else {
							result.add(info);
						}
					}
				} else if (rsp.getResponseCode() == TiResponseCode.OK) {
					callback.process(result);
				} else {
					callback.process(null);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(null);
			}
		});

		broadcast.sendRequest();
	}

	/**
	 * noticeType 1 selects the notices event; any other value selects the files event. guildId
	 * must be non-null because it is unboxed. Pending responses append straight into the caller's
	 * array, and OK passes the reply's Index header value as the next cursor.
	 */
	public static void getGuildNotices(int noticeType, Long guildId, Long lastId, ArrayList<TiGuildNotice> array, final TiCallback<Long> callback) {
	
		TiRequest svc = new TiRequest(TiRequestMethod.Service);
		svc.setEvent(noticeType == 1 ? TiBroadcast.SERVICE_GET_GUILD_NOTICES : TiBroadcast.SERVICE_GET_GUILD_FILES);
		svc.addHeader(TiHeaderType.Index, lastId == null ? Long.MAX_VALUE : (long)lastId);
		svc.addHeader(TiHeaderType.Key, (long)guildId);

		TiBroadcast broadcast = TiBroadcast.create(svc);
		broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
				if (rsp.getResponseCode() == TiResponseCode.Pending) {
					ArrayList<TiHeader> objectList = rsp.getHeaders((byte)10);
					for (TiHeader h : objectList) {
						TiGuildNotice notice = TiObjectConverter.getObject(TiGuildNotice.class, h.getValue());
						array.add(notice);
					}
				} else if (rsp.getResponseCode() == TiResponseCode.OK) {
					Long serverUpdateTime = rsp.getHeader(TiHeaderType.Index).getLong();
					callback.process(serverUpdateTime);
				} else {
					// -1 marks failure or timeout. Items already appended to array stay there.
					callback.process(-1l);
				}
			}

			@Override
			public void timeOut(TiBroadcast trans) {
				callback.process(-1l);
			}
		});

		broadcast.sendRequest();
	}

	/**
	 * Looks up a user by mobile number, sent as a long in header type 9, so mobile must be
	 * non-null.
	 */
	public static void fetchUserByMobileNo(Long mobile, final TiCallback<TiUserInfo> callback) {
	    TiRequest svc = new TiRequest(TiRequestMethod.Service);
	    svc.setEvent(TiBroadcast.SERVICE_DETECT_MOBILE);
	    svc.addHeader((byte)9, (long)mobile);
	    
	    TiBroadcast broadcast = TiBroadcast.create(svc);
	    broadcast.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
			    // An OK reply without a type-10 header is treated like a failure and yields null.
			    if (rsp.getResponseCode() == TiResponseCode.OK && rsp.getHeader((byte) 10) != null) {
		            TiUserInfo tiUserInfo = TiObjectConverter.getObject(TiUserInfo.class, rsp.getHeader((byte)10).getValue());
		            callback.process(tiUserInfo);
			    } else {
		            callback.process(null);
			    }
            }
			
			@Override
			public void timeOut(TiBroadcast trans) {
                callback.process(null);
            }
		});
	    
	    broadcast.sendRequest();
	}

	/**
	 * Fetches a page of score history older than lastHisotryId, or starts from Long.MAX_VALUE when
	 * it is null. Records are appended to array at once, each with fromUser resolved from
	 * TiUserInfoMap. The callback gets the next cursor only after every sender that needed loading
	 * has loaded.
	 */
	public static void getScoreHistory(Long lastHisotryId, ArrayList<TiScoreHistoryObj> array, final TiCallback<Long> callback) {
	    TiRequest svc = new TiRequest(TiRequestMethod.Service);
	    svc.setEvent(116);
	    svc.addHeader(TiHeaderType.Index, lastHisotryId == null ? Long.MAX_VALUE : (long)lastHisotryId);

	    TiBroadcast broadcast = TiBroadcast.create(svc);
	    final ArrayList<TiUserInfo> needReload = new ArrayList<>();
	    final AtomicInteger reloadCount = new AtomicInteger(1);

	    broadcast.setEvent(new TiBroadcastEvent() {
	        @Override
	        public void responseReceived(TiBroadcast trans, TiResponse rsp) {
	            if (rsp.getResponseCode() == TiResponseCode.OK) {
	                ArrayList<TiHeader> objectList = rsp.getHeaders((byte)10);
	                for (TiHeader h : objectList) {
	                    TiScoreHistoryObj obj = TiObjectConverter.getObject(TiScoreHistoryObj.class, h.getValue());
	                    // Links each record to the map's current entry. That entry may still be a
	                    // placeholder needing load, and it is swapped below once loading finishes.
	                    obj.fromUser = TiUserInfoMap.get(obj.fromId);
	                    array.add(obj);
	                    if (obj.fromUser.needLoad) {
	                    	// A sender shared by several records that still need loading is queued
	                    	// and counted once per record, so the counter still balances.
	                    	needReload.add(obj.fromUser);
	                    	reloadCount.incrementAndGet();
	                    }
	                }
	                
	                for (TiUserInfo info : needReload) {
	                	TiUserInfoMap.load(info.userId, new TiCallback<TiUserInfo>() {
                        public void process(TiUserInfo tiUserInfo) {
                            if (reloadCount.decrementAndGet() == 0) {
                            	// After the last load, every record's fromUser is fetched again so
                            	// it refers to the map's entry after loading.
                            	for (TiScoreHistoryObj obj : array) {
                            		obj.fromUser = TiUserInfoMap.get(obj.fromId);
                            	}
                            	// This completion path reads header 9 for the cursor.
                            	Long lastId = rsp.getHeader(TiHeaderType.Index).getLong();
                            	// Long.MAX_VALUE is turned into null before reaching the callback.
                            	// Example: an Index of 42 gives 42, while Long.MAX_VALUE gives
                            	// null, the same value that failure and timeout deliver.
                            	if (lastId == Long.MAX_VALUE) {
                            		lastId = null;
                            	}
                                callback.process(lastId);
                            }
                        }
                    });
	                }
	                
	                // With no pending loads the records already hold their map entries, so the
	                // cursor is reported without the refresh loop.
	                if (reloadCount.decrementAndGet() == 0) {
                        Long lastId = rsp.getHeader(TiHeaderType.Index).getLong();
                        if (lastId == Long.MAX_VALUE) {
                        	lastId = null;
                        }
                        callback.process(lastId);
                    }
	            } else {
	                callback.process(null);
	            }
	        }

	        @Override
	        public void timeOut(TiBroadcast trans) {
	            callback.process(null);
	        }
	    });

	    broadcast.sendRequest();
	}
}
