var proto_version = "js/protobuf-bundles.min.js?v=2";
var code_version = "js/main.min.js?v=2";
var res_version = "2";
var merged_version = "merged.js?v=2";
var force_loading = "0";
