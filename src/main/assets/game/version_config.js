var proto_version = "js/protobuf-bundles.min.js?v=1";
var code_version = "js/main.min.js?v=1";
var res_version = "1";
var merged_version = "merged.js?v=1";
var force_loading = "0";
