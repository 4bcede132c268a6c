// Stand-in for the WSM host's data access factory (axs.wsm), which this project does not hold.
package axs.wsm.dao;

import axs.wsm.data.Container;

public class DaoAbstractFactory {

	public static DaoAbstractFactory getContainerfactory() {
		return new DaoAbstractFactory();
	}

	public Container reportLayout() {
		return new Container();
	}
}
