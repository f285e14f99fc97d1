/*
 * Hook that each tunnel applies to its sockets around connect; callers ignore the result.
 */
package com.jalrora.starkreloaded.core.connection;

import java.net.Socket;

public interface SocketProtector {
	public boolean protect(Socket socket);
}
