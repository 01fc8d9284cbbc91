/*
 * Each reported number packs a category and a per-category number into one Long. For example,
 * CODE_REBUILD_DEX2OAT_ERROR is Rebuild (3) with number 4, which gives 3 * 100000 + 4 = 300004.
 */
package velraro

/**
 * Groups of the download/install error codes that reach the host: a code's value is
 * category.value * 100000 + its number.
 */
enum class ErrorCategory(val value: Long) {
    Uncategorized(0),
    Network(1),
    File(2),
    Rebuild(3),
    VirtualInstall(4),
}

/**
 * Every number here is below 100000, so it never carries into the category's digit. Numbers repeat
 * across categories, as Network and File both use 1, and only the category keeps them apart.
 */
enum class ErrorCode(val category: ErrorCategory, val number: Int) {
    /**
     * With category 0, the reported value is just the number: 0 * 100000 + 99999 = 99999.
     */
    CODE_ERROR_UNKNOWN(ErrorCategory.Uncategorized, 99999),
    CODE_NETWORK_ERROR_ERROR(ErrorCategory.Network, 1),
    CODE_NETWORK_ERROR_NETWORK_UNSTABLE(ErrorCategory.Network, 2),
    CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR(ErrorCategory.Network, 3),
    CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR_4XX(ErrorCategory.Network, 4),
    CODE_NETWORK_ERROR_SERVER_RESPONSE_ERROR_5XX(ErrorCategory.Network, 5),
    CODE_DISK_STORAGE_NOT_ENOUGH(ErrorCategory.File, 1),
    CODE_FILE_OPERATION_IO_ERROR(ErrorCategory.File, 2),
    CODE_APK_ZIP_ENTRY_CRC_CHECK_FAIL(ErrorCategory.File, 3),
    CODE_REBUILD_FILE_ERROR(ErrorCategory.Rebuild, 1),
    CODE_REBUILD_UNZIP_SO_ERROR(ErrorCategory.Rebuild, 2),
    CODE_REBUILD_FINAL_CHECK_UNZIP_SO_ERROR(ErrorCategory.Rebuild, 3),
    CODE_REBUILD_DEX2OAT_ERROR(ErrorCategory.Rebuild, 4),
    CODE_REBUILD_FINAL_CHECK_DEX2OAT_ERROR(ErrorCategory.Rebuild, 5),
    CODE_VIRTUAL_INSTALL_ERROR(ErrorCategory.VirtualInstall, 1),
    CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE(ErrorCategory.VirtualInstall, 2),
    CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_0(ErrorCategory.VirtualInstall, 10),
    CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_1(ErrorCategory.VirtualInstall, 11),
    CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_2(ErrorCategory.VirtualInstall, 12),
    CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_3(ErrorCategory.VirtualInstall, 13),
    CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_4(ErrorCategory.VirtualInstall, 14),
    CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_5(ErrorCategory.VirtualInstall, 15),
    CODE_VIRTUAL_INSTALL_ERROR_CALLBACK_SUCCESS_FAILED(ErrorCategory.VirtualInstall, 3),
}

/**
 * The number sent to the host for a code of category and number (a downloader's own code is
 * reported as Uncategorized with that code).
 */
fun ErrorCategory.codeOf(number: Int): Long = value * 100000 + number

/**
 * This is how an enum entry reaches codeOf. CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_3 is
 * VirtualInstall (4) with number 13, so it reports 400013.
 */
fun ErrorCode.codeValue(): Long = category.codeOf(number)
