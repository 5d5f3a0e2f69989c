/*
 * Describes one call to the game server and turns it into a GET URL. Each static factory sets the
 * action and that action's fields, then wraps the request in a new PollThread that has not been
 * started; the caller must start it. login, password and gameId are static, so they are included
 * in every request's URL, and register overwrites login and password for all later requests.
 * toString adds only the parameters that are set and not empty.
 */
package ws.boardgames.server;

public class ServerRequest {
	/**
	 * encode copies a byte unchanged when it is found here at an index above 0. Space, ':' and '?'
	 * are handled by the switch before this lookup is reached.
	 */
	private static String ALPHABET = "#.-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_@ ?:";

	public static final String LIST_ROOMS = "lst_rms";
	public static final String LIST_TABLES = "lst_tbls";
	public static final String CREATE_TABLE = "cr_tbl";
	public static final String JOIN_TABLE = "jn_tbl";
	public static final String TABLE_INFO = "tbl_info";
	public static final String GET_TURN = "gt_trn";
	public static final String GET_MOVE_LIST = "gt_lst_mv";
	public static final String GET_MOVES = "gt_mvs";
	public static final String MAKE_MOVE = "mk_mv";
	public static final String ACCEPT = "acc";
	public static final String LIST_MY_GAMES = "lst_my_gms";
	public static final String GAME_OVER = "gm_ovr";
	public static final String LIST_MY_GAMES_WITH_NUMS =
		"lst_my_gms_w_nums";
	public static final String LIST_MESSAGES = "lst_msgs";
	public static final String GET_MESSAGE = "gt_msg";
	public static final String SEND_MESSAGE = "snd_msg";
	public static final String DELETE_MESSAGE = "del_msg";
	public static final String REGISTER = "reg";
	
	/**
	 * A null or empty value drops the parameter entirely. For example, ("mv", "e2e4") gives
	 * "mv=e2e4&", so a built URL always ends with '&' when any parameter is present.
	 */
	private String appendParam(String paramName, String paramValue) {
		if ((paramValue == null) || (paramValue.length() == 0)) return "";
		StringBuffer sb = new StringBuffer(paramName + "=");
		sb.append(encode(paramValue)).append("&");
		return sb.toString();
	}

	/**
	 * Works on the bytes from the platform's default encoding. For example, "a b?" becomes
	 * "a+b%3F". '/' is not in ALPHABET, so 0x100|0x2F gives "12f", which is cut to "2F" and
	 * written as "%2F". A negative byte such as 0xC3 is masked with 0xFF and becomes "%C3".
	 */
	private String encode(String content) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes = content.getBytes();
		for (int i = 0; i < bytes.length; i++) {
            switch (bytes[i]) {
            case ' ':
                sb.append('+');
                break;
			case ':':
				sb.append("%3A");
				break;
			case '?':
				sb.append("%3F");
				break;
            default:
            	if (ALPHABET.indexOf(bytes[i]) > 0)
            		sb.append((char) bytes[i]);
            	// the rest of the bytes are percent-encoded; '#', at index 0, is left out
            	else if (ALPHABET.indexOf(bytes[i]) < 0)
            		sb.append('%').append(Integer.toHexString(0x100 | (bytes[i] & 0xFF)).substring(1).toUpperCase());
            	break;
            }//switch
		}//for
		return sb.toString();
	}

	public static final byte ONE = 1;
	public static String login;
	public static String password;
	public static String gameId;

	public String action;
	public String roomId;
	public String deskId;
	public String side;
	public String move;
	public String messageId;
	/**
	 * Instance fields left null are left out of the URL by appendParam.
	 */
	public String messageText = null;
	public String recipient = null;
	public String firstName = null;
	public String lastName = null;
	public String email = null;
	
	/**
	 * Parameters appear in a fixed order after the server address. For example, with login "u1",
	 * no password and action lst_rms, the query is "lgn=u1&act=lst_rms&".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://play.example/server/main_085.php?");
		sb.append(appendParam("lgn", login));
		sb.append(appendParam("psw", password));
		sb.append(appendParam("act", action));
		sb.append(appendParam("id_gms", gameId));
		sb.append(appendParam("id_rms", roomId));
		sb.append(appendParam("sd", side));
		sb.append(appendParam("id_dsks", deskId));
		sb.append(appendParam("mv", move));
		sb.append(appendParam("id_msgs", messageId));
		sb.append(appendParam("msg", messageText));
		sb.append(appendParam("msg_to", recipient));
		sb.append(appendParam("fnm", firstName));
		sb.append(appendParam("lnm", lastName));
		sb.append(appendParam("eml", email));
		return sb.toString();
	}

	public static PollThread deleteMessage(ResponseListener listener,
			String messageId) {
		ServerRequest req = new ServerRequest(DELETE_MESSAGE);
		req.messageId = messageId;
		return new PollThread(listener, req);
	}
	
	public static PollThread getMoveList(ResponseListener listener, String deskId) {
		ServerRequest req = new ServerRequest(GET_MOVE_LIST);
		req.deskId = deskId;
		return new PollThread(listener, req);
	}
	
	public static PollThread makeMove(ResponseListener listener, String deskId, String move) {
		ServerRequest req = new ServerRequest(MAKE_MOVE);
		req.deskId = deskId;
		req.move = move;
		return new PollThread(listener, req);
	}
	
	public static PollThread gameOver(ResponseListener listener, String deskId) {
		ServerRequest req = new ServerRequest(GAME_OVER);
		req.deskId = deskId;
		return new PollThread(listener, req);
	}
	
	public static PollThread getMoves(ResponseListener listener, String deskId) {
		ServerRequest req = new ServerRequest(GET_MOVES);
		req.deskId = deskId;
		return new PollThread(listener, req);
	}
	
	public static PollThread listRooms(ResponseListener listener) {
		ServerRequest req = new ServerRequest(LIST_ROOMS);
		return new PollThread(listener, req);
	}
	
	public static PollThread createTable(ResponseListener listener, String roomId, boolean white) {
		ServerRequest req = new ServerRequest(CREATE_TABLE);
		req.roomId = roomId;
		// The server receives "1" for white and "2" for black.
		req.side = white ? "1" : "2"; 
		return new PollThread(listener, req);
	}
	
	public static PollThread listTables(ResponseListener listener, String roomId) {
		ServerRequest req = new ServerRequest(LIST_TABLES);
		req.roomId = roomId;
		return new PollThread(listener, req);
	}
	
	public static PollThread listMyGamesWithNums(ResponseListener listener) {
		ServerRequest req = new ServerRequest(LIST_MY_GAMES_WITH_NUMS);
		return new PollThread(listener, req);		
	}
	
	public static PollThread joinTable(ResponseListener listener, String deskId) {
		ServerRequest req = new ServerRequest(JOIN_TABLE);
		req.deskId = deskId;
		return new PollThread(listener, req);		
	}

	public static PollThread listMessages(ResponseListener listener) {
		ServerRequest req = new ServerRequest(LIST_MESSAGES);
		return new PollThread(listener, req);
	}
	
	public static PollThread getMessage(ResponseListener listener, String messageId) {
		ServerRequest req = new ServerRequest(GET_MESSAGE);
		req.messageId = messageId;
		return new PollThread(listener, req);		
	}

	public static PollThread sendMessage(ResponseListener listener, String to, String message) {
		ServerRequest req = new ServerRequest(SEND_MESSAGE);
		req.messageText = message;
		req.recipient = to;
		return new PollThread(listener, req);		
	}

	/**
	 * The login and password are stored in the static fields rather than on this request, so every
	 * request built later sends the new credentials.
	 */
	public static PollThread register(ResponseListener listener, String login,String psw,String email, String fnm, String lnm) {
		ServerRequest req = new ServerRequest(REGISTER);
		ServerRequest.login = login;
		ServerRequest.password = psw;
		req.email = email;
		req.firstName = fnm;
		req.lastName = lnm;
		return new PollThread(listener, req);		
	}

	/**
	 * Because this constructor is private, requests are created only through this class's static
	 * factories.
	 */
	private ServerRequest(String action) {
		this.action = action;
	}
}
