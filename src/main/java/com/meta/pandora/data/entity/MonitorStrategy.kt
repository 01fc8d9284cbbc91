package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

/**
 * 监控策略
 *
 * @param min_response_time 最小响应时间
 * @param upload_interval 上传间隔
 * @param started_upload_count 启动上传次数
 * @param sdk_statistics_push_interval SDK 数据统计上报间隔
 * @param sdk_http_response_analysis_interval SDK HTTP 响应分析间隔
 */
@Serializable
data class MonitorStrategy(
    val min_response_time: Long = 600L,
    val upload_interval: Long = 30000L,
    val started_upload_count: Int = 3,
    val sdk_statistics_push_interval: Long = 300000L,
    val sdk_http_response_analysis_interval: Long = 300000L,
)
