package com.mellebex.omnitouch2

import java.util.function.Supplier

/** ThreadLocal whose initial value comes from the given supplier. */
class OmniAccessibilityServiceExternalSyntheticThreadLocal<T>(
    @JvmField val initialValueSupplier: Supplier<T>
) : ThreadLocal<T>() {

    /**
     * Runs on a thread's first get, or after remove, when nothing was set.
     */
    override fun initialValue(): T = initialValueSupplier.get()
}
