package net.alvolia.meetyou.network;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentBonus;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentForward;
import net.alvolia.meetyou.models.TiSocialContentLike;

/**
 * Fetches one kind of item for a content: type 1 comments, 2 forwards, 3 likes, 4 bonuses; items
 * pile up in _content and are delivered in one callback.
 */
public class SocialGetCommentWorker implements BaseWorker, TiEventTransaction {

	private final int type;
	private TiSocialContent _content;
	private final TiCallback<TiSocialContent> callback;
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
		TiRequest req = new TiRequest((byte) 1);
		req.setEvent(18);
		// Header 11 selects the kind, 9 carries commentId, 7 the content id.
		req.addHeader(new TiHeader((byte) 11, type));
		req.addHeader(new TiHeader((byte) 9, commentId.longValue()));
		req.addHeader(new TiHeader((byte) 7, _content.contentId));
		TiTransaction trans = connection.createTransaction(req);
		trans.setEvent(this);
		trans.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse rsp) {
		switch (rsp.getResponseCode()) {
			case -16:
				callback.process(_content);
				break;
			// Each -13 carries one item: id in outer header 9, time in outer header 8, sender in
			// header 1 of the nested message in the body. Other types are ignored.
			case -13:
				// one item per response; collected until the final response arrives
				switch (type) {
					case 1:
						TiSocialContentComment comment = new TiSocialContentComment();
						TiMessage msg = TiMessageParser.parse(rsp.getBody().getValue());
						comment.commentId = rsp.getHeader((byte) 9).getLong();
						comment.comment = msg.getBody().getString();
						comment.fromId = msg.getHeader((byte) 1).getLong();
						comment.dateTime = rsp.getHeader((byte) 8).getLong();
						// Header 3 is optional; when it is absent replyId is 0.
						comment.replyId = msg.getHeader((byte) 3) == null ? 0 : msg.getHeader((byte) 3).getLong();
						_content.comments.add(comment);
						break;
					case 2:
						TiSocialContentForward forward = new TiSocialContentForward();
						TiMessage msg2 = TiMessageParser.parse(rsp.getBody().getValue());
						forward.contentId = rsp.getHeader((byte) 9).getLong();
						forward.content = msg2.getBody().getString();
						forward.fromId = msg2.getHeader((byte) 1).getLong();
						forward.dateTime = rsp.getHeader((byte) 8).getLong();
						forward.sourceContentId = msg2.getHeader((byte) 7).getLong();
						_content.forwards.add(forward);
						break;
					case 3:
						TiSocialContentLike like = new TiSocialContentLike();
						TiMessage msg3 = TiMessageParser.parse(rsp.getBody().getValue());
						like.commentId = rsp.getHeader((byte) 9).getLong();
						like.fromId = msg3.getHeader((byte) 1).getLong();
						like.dateTime = rsp.getHeader((byte) 8).getLong();
						_content.likes.add(like);
						break;
					case 4:
						TiSocialContentBonus bonus = new TiSocialContentBonus();
						TiMessage msg4 = TiMessageParser.parse(rsp.getBody().getValue());
						bonus.commentId = rsp.getHeader((byte) 9).getLong();
						bonus.fromId = msg4.getHeader((byte) 1).getLong();
						bonus.dateTime = rsp.getHeader((byte) 8).getLong();
						_content.bonuses.add(bonus);
						break;
				}
				break;
			default:
				// Any other code also delivers what was collected, so callers cannot tell it from
				// -16; null comes only from a missing connection or a timeout, and a timeout
				// discards partial items.
				callback.process(_content);
		}
	}

	@Override
	public void timeOut(TiTransaction trans) {
		callback.process(null);
	}
}
