/*
 * Worker that fetches the entries of one kind, such as comments, forwards, likes or bonuses,
 * attached to a content item and returns them inside a TiSocialContent. The server answers with a
 * series of Pending responses, each parsed into one entry and appended to the matching list of
 * _content, and a final OK hands the accumulated object to the callback. A null or closed
 * connection or a timeout gives null instead.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentBonus;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentForward;
import net.alvolia.meetyou.models.TiSocialContentLike;

public class SocialGetCommentWorker implements BaseWorker, TiEventTransaction {

	private final int type;
	/**
	 * Accumulator built in the constructor with only contentId set; the Pending branch fills it
	 * and the same instance is what the callback receives.
	 */
	private TiSocialContent _content;
	private final TiCallback<TiSocialContent> callback;
	/**
	 * Sent as the Index header; boxed here but set only from a primitive, so longValue() never
	 * meets null.
	 */
	private Long commentId;

	public SocialGetCommentWorker(int type, long commentId, long contentId, TiCallback<TiSocialContent> callback) {
		this.type = type;
		this.commentId = commentId;
		this._content = new TiSocialContent();
		_content.contentId = contentId;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection tiConnection) {
		sendRequest(tiConnection);
	}

	private void sendRequest(TiConnection connection) {
		if (connection == null || !connection.isConnected()) {
			callback.process(null);
			return;
		}
		TiRequest req = new TiRequest(TiRequestMethod.Service);
		req.setEvent(18);
		req.addHeader(new TiHeader(TiHeaderType.Type, type));
		req.addHeader(new TiHeader(TiHeaderType.Index, commentId.longValue()));
		req.addHeader(new TiHeader(TiHeaderType.Key, _content.contentId));
		TiTransaction trans = connection.createTransaction(req);
		trans.setEvent(this);
		trans.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse rsp) {
		switch (rsp.getResponseCode()) {
			case TiResponseCode.OK:
				// OK ends the series and delivers every entry collected by earlier Pending
				// responses; if none came, nothing was added to its lists.
				callback.process(_content);
				break;
			case TiResponseCode.Pending:
				// one item per response; collected until the final response arrives
				switch (type) {
					case SocialCommentType.COMMENT:
						TiSocialContentComment comment = new TiSocialContentComment();
						// The body is itself an encoded message: sender and text come from the
						// parsed inner message, while entry id and time come from the outer
						// response headers.
						TiMessage msg = TiMessageParser.parse(rsp.getBody().getValue());
						comment.commentId = rsp.getHeader((byte) 9).getLong();
						comment.comment = msg.getBody().getString();
						comment.fromId = msg.getHeader(TiHeaderType.From).getLong();
						comment.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
						// The reply header is optional; when absent, replyId is 0.
						comment.replyId = msg.getHeader((byte) 3) == null ? 0 : msg.getHeader((byte) 3).getLong();
						_content.comments.add(comment);
						break;
					case SocialCommentType.FORWARD:
						TiSocialContentForward forward = new TiSocialContentForward();
						TiMessage forwardMsg = TiMessageParser.parse(rsp.getBody().getValue());
						forward.contentId = rsp.getHeader((byte) 9).getLong();
						forward.content = forwardMsg.getBody().getString();
						forward.fromId = forwardMsg.getHeader(TiHeaderType.From).getLong();
						forward.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
						// The forwarded source id is read from the inner message's Key header.
						forward.sourceContentId = forwardMsg.getHeader(TiHeaderType.Key).getLong();
						_content.forwards.add(forward);
						break;
					case SocialCommentType.LIKE:
						TiSocialContentLike like = new TiSocialContentLike();
						TiMessage likeMsg = TiMessageParser.parse(rsp.getBody().getValue());
						like.commentId = rsp.getHeader((byte) 9).getLong();
						like.fromId = likeMsg.getHeader(TiHeaderType.From).getLong();
						like.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
						_content.likes.add(like);
						break;
					case SocialCommentType.BONUS:
						TiSocialContentBonus bonus = new TiSocialContentBonus();
						TiMessage bonusMsg = TiMessageParser.parse(rsp.getBody().getValue());
						bonus.commentId = rsp.getHeader((byte) 9).getLong();
						bonus.fromId = bonusMsg.getHeader(TiHeaderType.From).getLong();
						bonus.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
						_content.bonuses.add(bonus);
						break;
				}
				break;
			default:
				// Any other code ends the request like OK, delivering whatever was collected
				// rather than null.
				callback.process(_content);
		}
	}

	@Override
	public void timeOut(TiTransaction trans) {
		callback.process(null);
	}
}
