/*
 * Holds one lazily built FastDfsViedoHadler; the volatile field and the second null check inside
 * the lock keep two threads from each creating one.
 */
package com.galtavik.server.edu.fastdfsTools.ins;

import com.galtavik.server.edu.fastdfsTools.FastDfsViedoESA;
import com.galtavik.server.edu.fastdfsTools.impl.FastDfsViedoHadler;

public class FastDfsViedoUtil {
	private static volatile FastDfsViedoESA fastDfsViedoESA = null;

	private FastDfsViedoUtil() {

	}

	public static FastDfsViedoESA getInstance() {
		if (fastDfsViedoESA == null) {
			synchronized (FastDfsViedoESA.class) {
				if (fastDfsViedoESA == null)
					fastDfsViedoESA = new FastDfsViedoHadler();
			}
		}
		return fastDfsViedoESA;
	}
}
