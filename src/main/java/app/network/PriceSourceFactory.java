package app.network;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import flow.EnvProvider;

import data.DataLoader;

public abstract class PriceSourceFactory {

    /**
     * 根据离线模式与 mode 选择数据源。
     * @param envProvider 环境提供者
     * @param mode        数据源模式（3 不走离线，2 优先离线）
     * @return 对应的 DataLoader 实例
     */
    public static DataLoader create(EnvProvider envProvider, int mode) {
        // The offline source is declared as ApiRepository, so it must extend it. Mode 2 forces
        // offline, mode 3 never goes offline, and either way offline needs a non-null helper.
        ApiRepository loader;
        if ((mode != 3 && BaseApplication.isOffMode()
                || mode == 2)
                && BaseApplication.getHelper() != null) {
            loader = new OfflinePriceSource();
        } else {
            loader = new ApiRepository();
        }
        loader.setEnvProvider(envProvider);
        return loader;
    }
}
